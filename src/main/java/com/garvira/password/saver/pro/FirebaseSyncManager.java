/*
 * Encrypts the locally stored password list into a per-user cloud vault node, restores it into
 * preferences, re-encrypts the vault under a new master password, records usage stats and watches
 * the user's status node for a block. One shared instance holds the auth and database handles and
 * a single-thread executor, so key derivation, encryption and stats writes run off the calling
 * thread one after another. Each vault write stores base64 ciphertext next to the base64 salt it
 * was keyed with. Results of the asynchronous work are posted to listeners on the main looper.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class FirebaseSyncManager {

    /**
     * The preferences file and key also read by DialogClickDispatcher, so data restored here is
     * the list the edit flow indexes into.
     */
    public static final String PREFS_NAME = "data";
    public static final String KEY_PASSWORD_LIST = "listmap";
    public static final String KEY_MASTER_PASSWORD_ENCODED = "master_key_b64";
    /**
     * Action of the local broadcast sent when the status node reads blocked, after the user has
     * already been signed out.
     */
    public static final String ACTION_FORCE_LOGOUT = "com.garvira.password.saver.pro.ACTION_FORCE_LOGOUT";
    private static final String TAG = "FirebaseSyncManager";
    private static final String NODE_USER_VAULTS = "user_vaults";
    private static final String NODE_USER_BACKUPS = "user_backups";
    private static final String NODE_USERS = "users";
    private static final String FIELD_ENCRYPTED_DATA = "encryptedData";
    private static final String FIELD_SALT = "salt";
    private static final String FIELD_LAST_BACKUP = "lastBackup";
    /**
     * PBKDF2 with HMAC-SHA256 over 65536 iterations gives 256 bits, an AES-256 key. Restore
     * re-derives with whatever values are here, so changing any of them stops earlier vaults from
     * decrypting.
     */
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATION_COUNT = 65536;
    private static final int KEY_LENGTH_BITS = 256;
    /**
     * 16 random bytes, stored as NO_WRAP base64 of 24 characters.
     */
    private static final int SALT_LENGTH_BYTES = 16;
    /**
     * Every ciphertext starts with a 12-byte IV, and GCM appends a 128-bit tag, so a blob is
     * always 28 bytes longer than its plaintext.
     */
    private static final int GCM_IV_LENGTH_BYTES = 12;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile FirebaseSyncManager instance;
    private final FirebaseAuth mAuth;
    private final FirebaseDatabase database;
    /**
     * One worker thread, so queued backup, restore, stats and password-change tasks run in
     * submission order and never overlap.
     */
    private final ExecutorService executor;
    // Real-time listener ke liye variables
    private DatabaseReference userStatusRef;
    private ValueEventListener userStatusListener;

    private FirebaseSyncManager() {
        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two racing
     * threads from both constructing one.
     */
    public static FirebaseSyncManager getInstance() {
        if (instance == null) {
            synchronized (FirebaseSyncManager.class) {
                if (instance == null) {
                    instance = new FirebaseSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * User ke node par password count aur backup size likhta hai.
     */
    private void writeUserStats(@NonNull SharedPreferences prefs, @NonNull FirebaseUser user) {
        String passwordListJson = getLocalDataAsJson(prefs);

        // Password ki count nikalein
        int passwordCount = 0;
        // An unparseable list leaves the count at 0 while the size is still sent.
        try {
            passwordCount = new JSONArray(passwordListJson).length();
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse password list to get count.", e);
        }
        // Integer division rounds down: 1500 bytes reports 1 KB, and anything under 1024 bytes
        // reports 0.
        long dataSizeInKB = (passwordListJson.getBytes(StandardCharsets.UTF_8).length) / 1024;

        DatabaseReference userRef = database.getReference(NODE_USERS).child(user.getUid());

        Map<String, Object> updates = new HashMap<>();
        updates.put("pc", passwordCount); // Password Count
        updates.put("bs", dataSizeInKB);  // Backup Size
        // updateChildren changes only pc and bs and leaves other children of the user's node, such
        // as st, as they are.
        userRef.updateChildren(updates)
                .addOnSuccessListener(v -> Log.d(TAG, "User stats updated in Firebase."))
                .addOnFailureListener(e -> Log.e(TAG, "Failed to update user stats.", e));
    }

    /**
     * YEH METHOD USER KI STATS CLOUD PAR UPDATE KARTA HAI.
     */
    public void updateUserStats(SharedPreferences prefs) {
        // The user is captured on the calling thread, so the queued write targets that account
        // even if the session changes before it runs.
        FirebaseUser user = mAuth.getCurrentUser();

        if (user == null) {
            return;
        }

        executor.execute(() -> {
            writeUserStats(prefs, user);
        });
    }

    /**
     * USER KI STATUS (ACTIVE/BLOCKED) KO SUNNE KE LIYE LISTENER.
     */
    public void startUserStatusListener(@NonNull final Context context) {
        // With no signed-in user it returns before detaching, so an earlier listener stays
        // attached.
        FirebaseUser user = mAuth.getCurrentUser();

        if (user == null) return;

        // Purana listener hata dein agar koi chal raha hai
        if (userStatusListener != null && userStatusRef != null) {
            // Detaching first keeps repeated calls from stacking listeners that would each trigger
            // the logout.
            userStatusRef.removeEventListener(userStatusListener);
        }

        userStatusRef = database.getReference("users").child(user.getUid()).child("st");

        userStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Any value other than "blocked", including null when the node is absent, leaves
                // the session alone.
                String status = snapshot.getValue(String.class);
                if ("blocked".equals(status)) {
                    Log.w(TAG, "User status is BLOCKED. Forcing logout.");

                    // User ko turant sign out karein
                    mAuth.signOut();

                    // Logout ka signal bhejein
                    Intent logoutIntent = new Intent(ACTION_FORCE_LOGOUT);
                    // The broadcast stays inside the app, and the listener keeps the given context
                    // until it is removed.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(logoutIntent);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "User status listener cancelled.", error.toException());
            }
        };

        // Unlike the single reads used for the vault, this listener fires on every change until it
        // is removed.
        userStatusRef.addValueEventListener(userStatusListener);
    }

    /**
     * STATUS LISTENER KO HATANE KE LIYE.
     */
    public void stopUserStatusListener() {
        // Does nothing when nothing is attached, so it can be called repeatedly.
        if (userStatusListener != null && userStatusRef != null) {
            userStatusRef.removeEventListener(userStatusListener);
            userStatusListener = null;
            userStatusRef = null;
            Log.d(TAG, "User status listener stopped.");
        }
    }

    /**
     * Local storage se data ko JSON string ke roop mein le jaata hai.
     */
    private String getLocalDataAsJson(@NonNull SharedPreferences prefs) {
        // Returns an empty JSON array when no list has been saved yet.
        return prefs.getString(KEY_PASSWORD_LIST, "[]");
    }

    /**
     * Data ko encrypt karke Firebase Vault mein upload karta hai.
     * Upload ke baad stats bhi update karta hai.
     */
    private void encryptAndUploadBackup(@NonNull SharedPreferences prefs, @NonNull String masterPasswordBase64, @NonNull FirebaseUser user, @NonNull BackupListener listener) {
        try {
            String localDataJson = getLocalDataAsJson(prefs);
            // Empty or "[]" data is rejected before key derivation, so an empty local list cannot
            // overwrite the cloud vault through a backup.
            if (localDataJson == null || localDataJson.trim().isEmpty() || "[]".equals(localDataJson.trim())) {
                throw new Exception("No data to back up.");
            }
            // A fresh salt for each upload gives a different key and ciphertext each time even
            // with the same password. The salt is stored beside the data so restore can derive the
            // key again.
            String saltBase64 = generateSalt();
            SecretKey secretKey = deriveKeyFromPassword(masterPasswordBase64, saltBase64);
            String encryptedData = encrypt(localDataJson, secretKey);

            Map<String, Object> backupData = new HashMap<>();
            backupData.put(FIELD_ENCRYPTED_DATA, encryptedData);
            backupData.put(FIELD_SALT, saltBase64);
            // lastBackup is the device clock in milliseconds at upload time, not a server
            // timestamp.
            backupData.put(FIELD_LAST_BACKUP, System.currentTimeMillis());

            DatabaseReference userVaultRef = database.getReference(NODE_USER_VAULTS).child(user.getUid());
            // setValue replaces the whole vault node, so the previous backup and its salt are
            // overwritten.
            userVaultRef.setValue(backupData)
                    .addOnSuccessListener(aVoid -> onBackupUploaded(localDataJson, prefs, listener, aVoid))
                    .addOnFailureListener(e -> notifyBackupFailureOnMainThread(listener, e));

        } catch (Exception e) {
            // Key-derivation errors, cipher errors and the empty-data exception all end up as a
            // posted, logged failure.
            notifyBackupFailureOnMainThread(listener, e);
        }
    }

    /**
     * Backup upload hone par yeh kaam karega.
     */
    private void onBackupUploaded(@NonNull String json, @NonNull SharedPreferences prefs, @NonNull BackupListener listener, Void aVoid) {
        // Calculate stats before notifying success
        int passwordCount = 0;
        try {
            // Count and size come from the exact JSON that was encrypted and uploaded.
            passwordCount = new JSONArray(json).length();
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse password list on backup.", e);
        }
        long dataSizeInKB = (json.getBytes(StandardCharsets.UTF_8).length) / 1024;

        // updateUserStats re-reads prefs when its queued task runs, so the cloud stats reflect the
        // list at that moment, while the listener gets the uploaded JSON's figures.
        updateUserStats(prefs);
        notifyBackupSuccessOnMainThread(listener, dataSizeInKB, passwordCount);
    }

    /**
     * A missing user is reported directly on the calling thread. Every later outcome is posted to
     * the main thread by the notify helpers.
     */
    public void backupUserData(@NonNull SharedPreferences prefs, @NonNull String masterPasswordBase64, @NonNull BackupListener listener) {
        if (listener == null) {
            return;
        }
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            listener.onFailure(new Exception("User not logged in."));
            return;
        }
        // Encryption and upload run on the executor, which keeps the 65536-iteration key
        // derivation off the calling thread.
        executor.execute(() -> encryptAndUploadBackup(prefs, masterPasswordBase64, user, listener));
    }

    /**
     * Cloud vault se encrypted data laakar local storage mein decrypt karke save karta hai.
     */
    public void restoreUserData(@NonNull SharedPreferences prefs, @NonNull String masterPasswordBase64, @NonNull RestoreListener listener) {
        if (listener == null) {
            return;
        }
        final FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            listener.onFailure(new Exception("User not logged in."));
            return;
        }

        // REAL-TIME INTERNET MONITORING
        final DatabaseReference connectedRef = database.getReference(".info/connected");
        // One-element array so the anonymous listener can change a flag the cancel callback reads.
        // It starts true, so a cancel that arrives before any connection event reports the
        // database error itself.
        final boolean[] isConnected = {true};

        // Connection state is used only to choose the failure message if the vault read is
        // cancelled.
        final ValueEventListener connectionListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isConnected[0] = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // This is a system-level error, assume no connection.
                isConnected[0] = false;
            }
        };
        connectedRef.addValueEventListener(connectionListener);

        // A single read of the vault node. Both of its callbacks detach the connection listener
        // first, so it does not outlive this request.
        DatabaseReference userVaultRef = database.getReference(NODE_USER_VAULTS).child(user.getUid());
        userVaultRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                connectedRef.removeEventListener(connectionListener);
                // IS CHECK AAPKA ALAG CASE HANDLE KAREGA jab firebase me data nahi hai
                if (!dataSnapshot.exists()) {
                    notifyRestoreFailureOnMainThread(listener, new Exception("User has no vault/backup data."));
                    return;
                }

                // Both fields must be present, and a node holding only one of them is treated as
                // corrupt.
                String saltBase64 = dataSnapshot.child(FIELD_SALT).getValue(String.class);
                String encryptedData = dataSnapshot.child(FIELD_ENCRYPTED_DATA).getValue(String.class);
                if (saltBase64 == null || encryptedData == null) {
                    notifyRestoreFailureOnMainThread(listener, new Exception("Backup data from cloud is corrupt or incomplete."));
                    return;
                }

                // Derivation and decryption run on the executor. A wrong master password fails the
                // GCM tag check and throws before saving, so prefs stay untouched.
                executor.execute(() -> {
                    try {
                        SecretKey secretKey = deriveKeyFromPassword(masterPasswordBase64, saltBase64);
                        String decryptedJson = decrypt(encryptedData, secretKey);
                        // The decrypted JSON replaces the local list whole. apply updates memory
                        // at once and writes to disk in the background, and success is posted
                        // right after.
                        saveRestoredDataToLocalDB(prefs, decryptedJson);
                        notifyRestoreSuccessOnMainThread(listener);
                    } catch (Exception e) {
                        notifyRestoreFailureOnMainThread(listener, e);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                connectedRef.removeEventListener(connectionListener);
                // Connection na hone aur baaki database errors mein farq karein.
                if (!isConnected[0]) {
                    // Agar internet connection nahi hai, i.e., `isConnected[0]` false hai.
                    notifyRestoreFailureOnMainThread(listener, new Exception("Internet unavailable, please verify your connection and try again."));
                } else {
                    // Warana agar internet connection hai, par phir bhi Firebase request cancel hue hai, to kuchh aur hi gadbad hai.
                    notifyRestoreFailureOnMainThread(listener, databaseError.toException());
                }
            }
        });
    }

    /**
     * RE-ENCRYPTS the entire vault with a NEW MASTER PASSWORD.
     */
    public void changeMasterPassword(@NonNull SharedPreferences prefs, @NonNull String oldPasswordClear, @NonNull String newPasswordClear, @NonNull SyncListener listener) {
        // Reads the vault once, decrypts with the old password if a salt and data exist, then
        // re-encrypts with the new password under a fresh salt and writes it back.
        if (listener == null) {
            return;
        }
        final FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            listener.onFailure(new Exception("User not logged in."));
            return;
        }

        // Read the cloud vault once
        DatabaseReference vaultRef = database.getReference(NODE_USER_VAULTS).child(user.getUid());
        vaultRef.addListenerForSingleValueEvent(new PasswordChangeValueListener(this) {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A brand new user has nothing in the vault, so their "old" password is just what they set up locally.
                final String saltBase64 = dataSnapshot.child(FIELD_SALT).getValue(String.class);
                final String encryptedData = dataSnapshot.child(FIELD_ENCRYPTED_DATA).getValue(String.class);

                // Do the hard cryptography work in the background
                executor.execute(() -> {
                    try {
                        // === STEP 1: DECRYPT WITH THE OLD KEY (If vault exists) ===
                        String originalJsonData;
                        if (saltBase64 == null || encryptedData == null) {
                            // This is a new user or backup is corrupt. Data is whatever is in local storage right now.
                            originalJsonData = getLocalDataAsJson(prefs);
                        } else {
                            // Data exists in the cloud. Decrypt it with the OLD password.
                            SecretKey oldSecretKey = deriveKeyFromPassword(oldPasswordClear, saltBase64);
                            // A wrong old password fails the GCM tag check here, so the catch
                            // reports it and the vault is not rewritten.
                            originalJsonData = decrypt(encryptedData, oldSecretKey);
                        }

                        // === STEP 2: RE-ENCRYPT WITH THE NEW KEY ===
                        String newSaltBase64 = generateSalt(); // Generate a new salt for extra security
                        SecretKey newSecretKey = deriveKeyFromPassword(newPasswordClear, newSaltBase64);
                        String newEncryptedData = encrypt(originalJsonData, newSecretKey);

                        // === STEP 3: PREPARE FINAL DATA TO UPLOAD ===
                        Map<String, Object> newVaultData = new HashMap<>();
                        // The rebuilt node has the same three fields a backup writes, so restore
                        // reads it the same way.
                        newVaultData.put(FIELD_ENCRYPTED_DATA, newEncryptedData);
                        newVaultData.put(FIELD_SALT, newSaltBase64);
                        newVaultData.put(FIELD_LAST_BACKUP, System.currentTimeMillis());

                        // === STEP 4: UPLOAD TO FIREBASE AND THEN NOTIFY ===
                        vaultRef.setValue(newVaultData)
                                .addOnSuccessListener(new SyncSuccessListener(this, newPasswordClear, prefs, listener, 1))
                                .addOnFailureListener(e -> notifySyncFailureOnMainThread(listener, e));

                    } catch (Exception e) {
                        // This catches any cryptography errors.
                        notifySyncFailureOnMainThread(listener, e);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled vault read fails the change before any key derivation or encryption
                // runs.
                notifySyncFailureOnMainThread(listener, databaseError.toException());
            }
        });
    }

    /**
     * Each notify helper builds a main-looper Handler per call, so listeners run on the UI thread
     * whichever thread reports.
     */
    private void notifyBackupSuccessOnMainThread(@NonNull BackupListener listener, long dataSize, int passwordCount) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(dataSize, passwordCount));
    }

    /**
     * Failures are logged before they are posted, and successes are not logged.
     */
    private void notifyBackupFailureOnMainThread(@NonNull BackupListener listener, @NonNull Exception e) {
        if (listener == null) return;
        Log.e(TAG, "Backup operation failed", e);
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(e));
    }

    private void notifyRestoreSuccessOnMainThread(@NonNull RestoreListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    private void notifyRestoreFailureOnMainThread(@NonNull RestoreListener listener, @NonNull Exception e) {
        if (listener == null) return;
        Log.e(TAG, "Restore operation failed", e);
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(e));
    }

    private void notifySyncSuccessOnMainThread(@NonNull SyncListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    private void notifySyncFailureOnMainThread(@NonNull SyncListener listener, @NonNull Exception e) {
        if (listener == null) return;
        Log.e(TAG, "Sync operation failed", e);
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(e));
    }

    private void saveRestoredDataToLocalDB(@NonNull SharedPreferences prefs, @NonNull String json) {
        // Overwrites the whole list under listmap without merging it with existing local entries.
        prefs.edit().putString(KEY_PASSWORD_LIST, json).apply();
    }

    /**
     * Static bridges for the helper classes (SyncSuccessListener, AuthTaskCallbacks,
     * InternetCheckListener, SettingsDispatcher, DeferredActionRunnable, DuplicateCheckRunnable).
     */
    static void onBackupUploaded(FirebaseSyncManager manager, String json, SharedPreferences prefs, BackupListener listener, Void aVoid) {
        manager.onBackupUploaded(json, prefs, listener, aVoid);
    }

    static void encryptAndUploadBackup(FirebaseSyncManager manager, SharedPreferences prefs, String masterPasswordBase64, FirebaseUser user, BackupListener listener) {
        manager.encryptAndUploadBackup(prefs, masterPasswordBase64, user, listener);
    }

    static void writeUserStats(FirebaseSyncManager manager, SharedPreferences prefs, FirebaseUser user) {
        manager.writeUserStats(prefs, user);
    }

    static void notifySyncSuccess(FirebaseSyncManager manager, SyncListener listener) {
        manager.notifySyncSuccessOnMainThread(listener);
    }

    static void notifyBackupFailure(FirebaseSyncManager manager, BackupListener listener, Exception e) {
        manager.notifyBackupFailureOnMainThread(listener, e);
    }

    static void notifyRestoreFailure(FirebaseSyncManager manager, RestoreListener listener, Exception e) {
        manager.notifyRestoreFailureOnMainThread(listener, e);
    }

    static void notifySyncFailure(FirebaseSyncManager manager, SyncListener listener, Exception e) {
        manager.notifySyncFailureOnMainThread(listener, e);
    }

    /**
     * Unlike the notify bridges, these call the listener on the current thread with no main-thread
     * post and no logging.
     */
    static void postBackupFailure(BackupListener listener, Exception e) {
        listener.onFailure(e);
    }

    static void postRestoreFailure(RestoreListener listener, Exception e) {
        listener.onFailure(e);
    }

    static void postSyncFailure(SyncListener listener, Exception e) {
        listener.onFailure(e);
    }

    /**
     * The same password and salt always give the same key, which is what lets restore and password
     * change open a vault. The NO_WRAP base64 salt decodes back to 16 bytes, and PBKDF2 yields 32
     * key bytes wrapped as an AES key.
     */
    private SecretKey deriveKeyFromPassword(String password, String saltBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = Base64.decode(saltBase64, Base64.NO_WRAP);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH_BITS);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * The output is base64 of IV, ciphertext and tag. A 100-byte plaintext gives 12 + 100 + 16 =
     * 128 bytes, encoded as 172 characters. A new random IV on each call keeps two encryptions
     * under one key from sharing an IV.
     */
    private String encrypt(String plaintext, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + cipherText.length);
        buffer.put(iv);
        buffer.put(cipherText);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt: the first 12 bytes are the IV and the rest is ciphertext plus tag. doFinal
     * verifies the tag, so altered data or a wrong key throws instead of returning text. Input
     * shorter than 12 bytes makes buffer.get throw.
     */
    private String decrypt(String cipherTextBase64, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(cipherTextBase64, Base64.NO_WRAP));
        byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
        buffer.get(iv);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        byte[] plainText = cipher.doFinal(cipherText);
        return new String(plainText, StandardCharsets.UTF_8);
    }

    /**
     * A new SecureRandom on each call fills the 16 salt bytes, which are returned in the NO_WRAP
     * base64 form the vault stores.
     */
    private String generateSalt() {
        byte[] salt = new byte[SALT_LENGTH_BYTES];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    public interface SyncListener {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * The listener of changeMasterPassword as AccountActivity writes it: failures arrive as their
     * message.
     */
    public interface PasswordChangeListener extends SyncListener {
        /**
         * Implementers handle the String form, and the default below turns an Exception into its
         * message, which is null for exceptions built without one.
         */
        void onFailure(String errorMessage);

        @Override
        default void onFailure(Exception e) {
            onFailure(e.getMessage());
        }
    }

    public interface BackupListener {
        /**
         * dataSize is whole kilobytes rounded down, and passwordCount is 0 when the uploaded JSON
         * could not be parsed.
         */
        void onSuccess(long dataSize, int passwordCount);

        void onFailure(Exception e);
    }

    public interface RestoreListener {
        void onSuccess();

        void onFailure(Exception e);
    }
}
