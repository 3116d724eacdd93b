/*
 * Runs the account screen for the signed-in user. It shows name, email, last backup time and
 * storage use, and handles profile, login-password and master-password changes, cloud backup and
 * restore, account deletion and logout. Each action opens one or more dialogs, and each confirm
 * button passes its input to a private step method. Asynchronous Firebase tasks continue the chain
 * through helper listener objects built with this activity, and the static methods at the end
 * forward their calls to the private steps. The steps share currentUser, the two database
 * references keyed by the user id, the "data" preferences that hold the password list and the
 * master password hash and salt, and one tracked progress dialog that each step shows or closes.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Work is split three ways: handleX methods are opened by clicks, onX methods run when a dialog is
 * confirmed or a task finishes, and static bridges at the bottom expose those private steps to the
 * helper listener classes.
 */
public class AccountActivity extends AppCompatActivity {

    private static final String TAG = "AccountActivity";

    /**
     * These views are looked up once in initializeViews. loadUserSettings, the storage listener
     * and the backup flows write to them, so the views must be bound before any of those run.
     */
    private TextView tvUserName, tvUserEmail, tvLastBackup, tvStorageUsage;
    private MaterialButton btnBackupNow;
    private LinearProgressIndicator progressStorage;
    private MaterialSwitch switchAutoBackup;

    /**
     * The shared auth instance. Every sign-out path calls signOut on it before moving to
     * AuthActivity.
     */
    private FirebaseAuth mAuth;
    /**
     * Set in onCreate and replaced after a successful reload in onResume, so the name and email
     * shown come from the refreshed profile.
     */
    private FirebaseUser currentUser;
    /**
     * The node at users/<uid>. This class writes dn, em, st, bs and pc under it and removes the
     * whole node on account deletion.
     */
    private DatabaseReference usersRef;
    /**
     * The node at user_vaults/<uid>. Only its lastBackup child is read here, and the whole node is
     * removed when the account is deleted.
     */
    private DatabaseReference userVaultRef;
    /**
     * Kept so onDestroy can detach the persistent listener added in fetchBackupInfoFromFirebase.
     * It stays null if that method returned early.
     */
    private ValueEventListener storageListener;

    /**
     * The private "data" preferences file. This same instance is passed to every
     * FirebaseSyncManager call, so backup, restore and re-encryption read and write the values
     * this screen reads.
     */
    private SharedPreferences mainPrefs;
    /**
     * The one progress dialog currently tracked. showProgressDialog replaces it and
     * dismissProgressDialog closes it if it is showing.
     */
    private AlertDialog progressDialog;

    /**
     * The latest backup size read from the bs child. calculateAndUpdateTotalStorage adds it to
     * localSizeKb to draw the storage bar.
     */
    private long cloudSizeKb = 0L;
    /**
     * Starts at 0 and changes only through the setLocalSizeKb bridge. It is added to cloudSizeKb
     * whenever the storage display is recomputed.
     */
    private long localSizeKb = 0L;

    /**
     * Several paths call clear() on this file, so every key below is lost together, including the
     * salt and the master password hash.
     */
    private static final String PREFS_NAME = "data";
    private static final String KEY_AUTO_BACKUP = "auto_backup_enabled";
    /**
     * Holds the stored password list as one string. A missing value reads as "[]", the
     * two-character empty list that checkDataForBackupability and handleBackupNow fall back to.
     */
    private static final String KEY_PASSWORD_LIST = "listmap";
    /**
     * Both values are Base64 text. verifyPassword fails at once when either one is null or empty.
     */
    private static final String KEY_MASTER_PASSWORD_HASH = "master_password_hash";
    private static final String KEY_PASSWORD_SALT = "password_salt";

    /**
     * 1024 * 1024 = 1,048,576 bytes, the ceiling that handleBackupNow checks the UTF-8 size of the
     * password list against.
     */
    private static final long MAX_BACKUP_SIZE_BYTES = 1024 * 1024;
    /**
     * 1,048,576 / 1024 = 1024. This is the denominator for the storage percentage and the "/ 1024
     * KB" part of the usage label.
     */
    private static final long MAX_BACKUP_SIZE_KB = MAX_BACKUP_SIZE_BYTES / 1024;

    /**
     * Sets up edge-to-edge insets first, then closes at once if no user is signed in. Otherwise it
     * builds the references and prefs before initializeViews, loadUserSettings and
     * fetchBackupInfoFromFirebase, which all read them, and starts the Firebase reads last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_account);

        // Content draws behind transparent status and navigation bars. The inset listeners below
        // add padding back only where content would be hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The decor view listener returns the insets unconsumed, leaving padding decisions to the
        // app bar and scroll view listeners.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),(v, insets) -> insets);
        final AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        // Pads only the top of the app bar by the status bar height. For example, a 24 px status
        // bar gives 24 px top padding and zero on the other three sides.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout,(v, insets) -> {
            final Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBarInsets.top, 0, 0);
            return insets;
        });
        final ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
        // Keeps the scroll view's existing left, top and right padding and replaces only the
        // bottom with the system bar inset, so the last rows can scroll clear of the navigation
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(sv,(v, insets) -> {
            final Insets is = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), is.bottom);
            return insets;
        });
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // Returning here leaves usersRef, userVaultRef, mainPrefs and the views unset. Everything
        // below relies on this early exit never being skipped.
        if (currentUser == null) {
            finish();
            return;
        }
        // Both references use the same uid, so account deletion removes exactly this user's two
        // nodes and nothing else.
        usersRef = FirebaseDatabase.getInstance().getReference("users").child(currentUser.getUid());
        userVaultRef = FirebaseDatabase.getInstance().getReference("user_vaults").child(currentUser.getUid());
        mainPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        initializeViews();
        setupToolbar();
        loadUserSettings();
        setupClickListeners();
        fetchBackupInfoFromFirebase();
    }

    /**
     * Reloads the auth profile each time the screen returns to the foreground so a changed name or
     * email is picked up. It also rechecks the Backup Now button, because the local list may have
     * changed in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();
        currentUser.reload().addOnCompleteListener(new AccountCallback(this, 6));
        checkDataForBackupability();
    }

    @Override
    protected void onDestroy() {
        // Only the persistent usersRef listener needs detaching. The lastBackup read uses a
        // single-value listener, which removes itself after its one callback.
        super.onDestroy();
        if (storageListener != null) usersRef.removeEventListener(storageListener);
    }

    /**
     * Reached through the onResumeReloaded bridge. On success it takes the refreshed user from
     * mAuth and repaints name, email and the switch; on failure the values already shown stay.
     */
    private void onResumeReloaded(Task<?> task) {
            if (task.isSuccessful()) {
                currentUser = mAuth.getCurrentUser();
                loadUserSettings();
            }
    }

    private void initializeViews() {
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserEmail = findViewById(R.id.tv_user_email);
        tvLastBackup = findViewById(R.id.tv_last_backup);
        switchAutoBackup = findViewById(R.id.switch_auto_backup);
        btnBackupNow = findViewById(R.id.btn_backup_now);
        tvStorageUsage = findViewById(R.id.tv_storage_usage);
        progressStorage = findViewById(R.id.progress_storage);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's back arrow behaves exactly like the system back action.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * The labels come from the auth profile, not from the dn and em database fields. The switch
     * defaults to on when the key was never saved.
     */
    private void loadUserSettings() {
        if (currentUser != null) {
            tvUserName.setText(currentUser.getDisplayName());
            tvUserEmail.setText(currentUser.getEmail());
        }
        // setChecked fires any attached change listener. onAutoBackupToggled ignores such changes
        // when the switch is not being pressed, so this refresh does not re-save the value.
        switchAutoBackup.setChecked(mainPrefs.getBoolean(KEY_AUTO_BACKUP, true));
    }

    /**
     * Must run after initializeViews, because it reads the bound switch and button fields. Each
     * remaining control is looked up here only to attach its click.
     */
    private void setupClickListeners() {
        switchAutoBackup.setOnCheckedChangeListener(new ToggleListener(this, 0));
        btnBackupNow.setOnClickListener(v -> handleBackupNow());
        findViewById(R.id.btn_restore_data).setOnClickListener(v -> handleRestoreData());
        findViewById(R.id.tv_change_name).setOnClickListener(v -> handleChangeName());
        findViewById(R.id.tv_change_email).setOnClickListener(v -> handleChangeEmail());
        findViewById(R.id.tv_change_password).setOnClickListener(v -> handleChangePassword());
        findViewById(R.id.tv_change_master_password).setOnClickListener(v -> handleChangeMasterPassword());
        findViewById(R.id.btn_delete_account).setOnClickListener(v -> handleDeleteAccount());
        findViewById(R.id.btn_logout).setOnClickListener(v -> handleLogout());
    }
    
    /**
     * Reuses the password-confirm layout as a plain text prompt: the hint changes, the end icon is
     * removed and input is set to capitalized words. The field is prefilled with the current
     * display name.
     */
    private void handleChangeName() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
        TextInputEditText editText = dialogView.findViewById(R.id.edittext_password_confirm);
        inputLayout.setHint("New Display Name");
        inputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (currentUser != null) {
            editText.setText(currentUser.getDisplayName());
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Change Display Name")
                .setView(dialogView)
                .setPositiveButton("Save", new AccountDialogClickListener(this, editText, 2))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The input is trimmed, so "  New Name  " is saved as "New Name". Blank or all-space input
     * only shows a toast; the dialog has already closed because this is a standard dialog button.
     */
    private void onChangeNameConfirmed(TextInputEditText editText, DialogInterface dialog, int which) {
                    String newName = editText.getText().toString().trim();
                    if (newName.isEmpty()) {
                        Toast.makeText(this, "Name cannot be empty.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    updateFirebaseUserName(newName);
    }

    /**
     * A two-step update: the auth profile first, then the dn field of the user node. The progress
     * dialog stays up across both steps and is closed by whichever step ends the chain.
     */
    private void updateFirebaseUserName(String newName) {
        if (currentUser == null) return;
        showProgressDialog("Updating name...");
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(newName).build();
        currentUser.updateProfile(profileUpdates).addOnCompleteListener(new AccountTaskListener(this, newName, 0));
    }

    /**
     * On auth success the progress dialog stays open while dn is written. On failure it closes and
     * the chain stops, leaving both copies of the name unchanged.
     */
    private void onUserNameUpdated(String newName, Task<?> authTask) {
            if (authTask.isSuccessful()) {
                usersRef.child("dn").setValue(newName).addOnCompleteListener(new AccountTaskListener(this, newName, 3));
            } else {
                dismissProgressDialog();
                Toast.makeText(AccountActivity.this, "Failed to update name.", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * The database write can fail after the auth profile has already changed. That case gets its
     * own long toast and the label is not updated, so the screen shows the old name until the next
     * reload.
     */
    private void onUserNameSynced(String newName, Task<?> dbTask) {
                    dismissProgressDialog();
                    if (dbTask.isSuccessful()) {
                        tvUserName.setText(newName);
                        Toast.makeText(AccountActivity.this, "Name updated successfully.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AccountActivity.this, "Name updated in Auth, but failed to sync to DB.", Toast.LENGTH_LONG).show();
                    }
    }

    /**
     * Same reused layout, set up for email entry with no end icon. Its "Next" button leads to a
     * password check rather than making any change.
     */
    private void handleChangeEmail() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
        TextInputEditText editText = dialogView.findViewById(R.id.edittext_password_confirm);
        inputLayout.setHint("New Email Address");
        inputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Change Email")
                .setMessage("Please enter your new email address.")
                .setView(dialogView)
                .setPositiveButton("Next", new AccountDialogClickListener(this, editText, 3))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void onChangeEmailConfirmed(TextInputEditText editText, DialogInterface dialog, int which) {
                    String newEmail = editText.getText().toString().trim();
                    if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                        Toast.makeText(this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
                        return; 
                    }
                    promptForPasswordToChangeEmail(newEmail);
    }

    /**
     * The second dialog of the email flow. The new address travels inside the click listener so
     * the password step can pass both values on together.
     */
    private void promptForPasswordToChangeEmail(String newEmail) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
        TextInputEditText editText = dialogView.findViewById(R.id.edittext_password_confirm);
        inputLayout.setHint("Current Login Password");
        inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Verify Identity")
                .setMessage("Please enter your current login password to continue.")
                .setView(dialogView)
                .setPositiveButton("Verify", new DialogClickAction(this, editText, newEmail, 0))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The password is read untrimmed, so spaces count as part of it. Only a completely empty field
     * is rejected.
     */
    private void onEmailPasswordConfirmed(TextInputEditText editText, String newEmail, DialogInterface dialog, int which) {
                    String password = editText.getText().toString();
                    if (password.isEmpty()) {
                        Toast.makeText(this, "Password is required.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    updateFirebaseEmail(password, newEmail);
    }

    /**
     * Turns the current email and the typed password into a credential and re-authenticates before
     * calling updateEmail. Without a current email the method returns silently, and no progress
     * dialog is shown.
     */
    private void updateFirebaseEmail(String currentPassword, String newEmail) {
        if (currentUser == null || currentUser.getEmail() == null) return;
        showProgressDialog("Verifying your identity...");
        AuthCredential credential = EmailAuthProvider.getCredential(currentUser.getEmail(), currentPassword);
        currentUser.reauthenticate(credential).addOnCompleteListener(new AccountTaskListener(this, newEmail, 1));
    }

    /**
     * Replaces the "verifying" progress dialog with an "updating" one. Any failed
     * re-authentication closes the dialog and shows the incorrect-password toast.
     */
    private void onEmailUpdateAuthorized(String newEmail, Task<?> task) {
            if (task.isSuccessful()) {
                showProgressDialog("Updating email...");
                currentUser.updateEmail(newEmail).addOnCompleteListener(new AccountTaskListener(this, newEmail, 4));
            } else {
                dismissProgressDialog();
                Toast.makeText(AccountActivity.this, "Authentication failed. Incorrect password.", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Writes em only after auth accepts the new address. On auth failure the toast shows the
     * task's exception message.
     */
    private void onAuthEmailUpdated(String newEmail, Task<?> emailTask) {
                    if (emailTask.isSuccessful()) {
                        usersRef.child("em").setValue(newEmail).addOnCompleteListener(new AccountCallback(this, 7));
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(AccountActivity.this, "Failed to update email: " + emailTask.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
    }

    /**
     * Runs whatever the database write's outcome was. It then opens the logout confirmation dialog
     * instead of signing out directly.
     */
    private void onEmailUpdatedInDb(Task<?> dbTask) {
                            dismissProgressDialog();
                            Toast.makeText(AccountActivity.this, "Email updated. Please log in again.", Toast.LENGTH_LONG).show();
                            handleLogout();
    }

    /**
     * The first dialog of the login-password change. It collects the current password and shows
     * the visibility toggle icon.
     */
    private void handleChangePassword() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
        TextInputEditText editText = dialogView.findViewById(R.id.edittext_password_confirm);
        inputLayout.setHint("Current Login Password");
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Verify Identity")
                .setMessage("Please enter your current login password to continue.")
                .setView(dialogView)
                .setPositiveButton("Next", new AccountDialogClickListener(this, editText, 0))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The current password is kept untrimmed and only checked for emptiness here. The real check
     * happens later, during re-authentication.
     */
    private void onChangePasswordConfirmed(TextInputEditText editText, DialogInterface dialog, int which) {
                    String currentPassword = editText.getText().toString();
                    if (currentPassword.isEmpty()) {
                        Toast.makeText(this, "Current password is required.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    promptForNewLoginPassword(currentPassword);
    }

    /**
     * The current password from the first dialog is carried into this one's click listener, so
     * both passwords reach updateFirebaseLoginPassword together.
     */
    private void promptForNewLoginPassword(String currentPassword) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_set_new_password, null);
        final TextInputEditText newPasswordEt = dialogView.findViewById(R.id.edit_text_new_password);
        final TextInputEditText confirmPasswordEt = dialogView.findViewById(R.id.edit_text_confirm_password);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Set New Password")
                .setView(dialogView)
                .setPositiveButton("Change", new DialogClickHandler(this, newPasswordEt, confirmPasswordEt, currentPassword, 0))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Rejects empty fields, a mismatch, or fewer than 6 characters, all with one combined toast.
     * For example, "abc12" typed twice matches but has 5 characters and fails, while "abc123"
     * twice passes.
     */
    private void onNewLoginPasswordConfirmed(TextInputEditText newPasswordEt, TextInputEditText confirmPasswordEt, String currentPassword, DialogInterface d, int w) {
                    String newPassword = newPasswordEt.getText().toString();
                    String confirmPassword = confirmPasswordEt.getText().toString();
                    if (newPassword.isEmpty() || confirmPassword.isEmpty() || !newPassword.equals(confirmPassword) || newPassword.length() < 6) {
                        Toast.makeText(this, "Passwords must match and be at least 6 characters.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    updateFirebaseLoginPassword(currentPassword, newPassword);
    }

    /**
     * Re-authenticates with the current email and password before updatePassword is attempted,
     * mirroring the email flow.
     */
    private void updateFirebaseLoginPassword(String currentPassword, String newPassword) {
        if (currentUser == null || currentUser.getEmail() == null) return;
        showProgressDialog("Verifying your identity...");
        AuthCredential credential = EmailAuthProvider.getCredential(currentUser.getEmail(), currentPassword);
        currentUser.reauthenticate(credential).addOnCompleteListener(new AccountTaskListener(this, newPassword, 2));
    }

    /**
     * On success the progress dialog is swapped for an "updating" one while the new password is
     * set. On failure the chain stops before anything changes.
     */
    private void onLoginPasswordVerified(String newPassword, Task<?> task) {
            if (task.isSuccessful()) {
                showProgressDialog("Updating password...");
                currentUser.updatePassword(newPassword).addOnCompleteListener(new AccountCallback(this, 9));
            } else {
                dismissProgressDialog();
                Toast.makeText(AccountActivity.this, "Authentication failed. Incorrect current password.", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Always closes the progress dialog first. On failure it reports the task's exception message.
     */
    private void onLoginPasswordUpdated(Task<?> updateTask) {
                    dismissProgressDialog();
                    if (updateTask.isSuccessful()) {
                        Toast.makeText(this, "Login password updated successfully.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AccountActivity.this, "Failed to update password: " + updateTask.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
    }

    /**
     * Opens the shared master password prompt, whose listener passes the typed value to a local
     * hash check.
     */
    private void handleChangeMasterPassword() {
        promptForMasterPassword("Verify Current Password", "Please enter your current Master Password to continue.", new AccountCallback(this, 2));
    }

    /**
     * Compares against the stored hash and salt on the device before any network work. Only a
     * match opens the new-password dialog, and the verified current password is carried forward.
     */
    private void onMasterPasswordChangeConfirmed(String currentMasterPassword) {
            String storedHash = mainPrefs.getString(KEY_MASTER_PASSWORD_HASH, "");
            String salt = mainPrefs.getString(KEY_PASSWORD_SALT, "");
            if (verifyPassword(currentMasterPassword, storedHash, salt)) {
                promptForNewMasterPassword(currentMasterPassword);
            } else {
                Toast.makeText(this, "Incorrect Master Password. Please try again.", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Set non-cancelable, so tapping outside or pressing back does not close it; the Cancel button
     * still does.
     */
    private void promptForNewMasterPassword(String currentPassword) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_set_new_password, null);
        final TextInputEditText newPasswordEt = dialogView.findViewById(R.id.edit_text_new_password);
        final TextInputEditText confirmPasswordEt = dialogView.findViewById(R.id.edit_text_confirm_password);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Set New Master Password")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("Change", new DialogClickHandler(this, newPasswordEt, confirmPasswordEt, currentPassword, 1))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Requires matching, non-empty passwords of at least 4 characters. For example, "1234" twice
     * passes and "123" twice fails.
     */
    private void onNewMasterPasswordConfirmed(TextInputEditText newPasswordEt, TextInputEditText confirmPasswordEt, String currentPassword, DialogInterface d, int w) {
                    String newPassword = newPasswordEt.getText().toString();
                    String confirmPassword = confirmPasswordEt.getText().toString();
                    if (newPassword.isEmpty() || confirmPassword.isEmpty() || !newPassword.equals(confirmPassword) || newPassword.length() < 4) {
                        Toast.makeText(this, "Passwords must match and be at least 4 characters.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showProgressDialog("Changing Master Password... This may take a moment.");
                    // FirebaseSyncManager receives both passwords and the prefs. The local hash is
                    // written only in onSuccess, so the failure path leaves the stored hash
                    // untouched.
                    FirebaseSyncManager.getInstance().changeMasterPassword(mainPrefs, currentPassword, newPassword, new FirebaseSyncManager.PasswordChangeListener() {
                        @Override
                        public void onSuccess() {
                            // Reuses the salt already stored instead of generating a new one, so
                            // verifyPassword can check the new hash against that same salt.
                            String newPasswordHash = hashPassword(newPassword, mainPrefs.getString(KEY_PASSWORD_SALT, ""));
                            mainPrefs.edit().putString(KEY_MASTER_PASSWORD_HASH, newPasswordHash).apply();
                            dismissProgressDialog();
                            new MaterialAlertDialogBuilder(AccountActivity.this)
                                    .setTitle("Success")
                                    .setMessage("Master Password changed successfully. You will be logged out for security reasons.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", (dialog, which) -> {
                                        // Signs out and clears every preference, including the
                                        // hash just saved. It then starts AuthActivity in a fresh
                                        // task and finishes this screen.
                                        mAuth.signOut();
                                        mainPrefs.edit().clear().apply();
                                        Intent intent = new Intent(AccountActivity.this, AuthActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    })
                                    .show();
                        }
                        // Closes the progress dialog and shows the sync manager's error text. No
                        // preference is written on this path.
                        @Override
                        public void onFailure(String errorMessage) {
                            dismissProgressDialog();
                            new MaterialAlertDialogBuilder(AccountActivity.this)
                                    .setTitle("Backup Failed")
                                    .setMessage("Could not back up with new password. The master password has NOT been changed. Error: " + errorMessage)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    });
    }
    
    /**
     * Two confirmations come before any change: this overwrite warning, then the master password
     * prompt. The entered password is passed on without a local hash comparison.
     */
    private void handleRestoreData() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Confirm Restore")
                .setMessage("Are you sure? This will overwrite all passwords currently on this device.")
                .setPositiveButton("Restore", (dialog, which) -> {
                    promptForMasterPassword("Confirm Restore", "Enter the Master Password that was used to create this backup.", new AccountCallback(this, 1));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * FirebaseSyncManager restores into mainPrefs using the given password. Success ends the
     * session the same way a master password change does.
     */
    private void onRestoreDataReady(String masterPassword) {
                        showProgressDialog("Restoring your data...");
                        FirebaseSyncManager.getInstance().restoreUserData(mainPrefs, masterPassword, new FirebaseSyncManager.RestoreListener() {
                            @Override
                            public void onSuccess() {
                                dismissProgressDialog();
                                new MaterialAlertDialogBuilder(AccountActivity.this)
                                    .setTitle("Restore Successful")
                                    .setMessage("Your data has been restored.\n\nYou will now be logged out to apply the changes.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", (d, w) -> {
                                        // The session is ended only after the user taps OK, so the
                                        // success message is always seen before the restart.
                                        mAuth.signOut();
                                        mainPrefs.edit().clear().apply();
                                        Intent intent = new Intent(AccountActivity.this, AuthActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    })
                                    .show();
                            }

                            // The exception's message becomes the dialog body, and the user stays
                            // on this screen.
                            @Override
                            public void onFailure(Exception e) {
                                dismissProgressDialog();
                                new MaterialAlertDialogBuilder(AccountActivity.this)
                                    .setTitle("Restore Failed")
                                    .setMessage(e.getMessage())
                                    .setPositiveButton("OK", null)
                                    .show();
                            }
                        });
    }

    /**
     * Unlike the other password prompts, this one sets no end icon or input type, so the field
     * keeps whatever the layout defines.
     */
    private void handleDeleteAccount() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
        TextInputEditText editText = dialogView.findViewById(R.id.edittext_password_confirm);
        inputLayout.setHint("Your Login Password");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Verify to Delete Account")
                .setMessage("For your security, please enter your login password to continue.")
                .setView(dialogView)
                .setPositiveButton("Verify", new AccountDialogClickListener(this, editText, 1))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Rejects only an empty password, then moves on to re-authentication with the untrimmed value.
     */
    private void onDeleteAccountConfirmed(TextInputEditText editText, DialogInterface dialog, int which) {
                    String password = editText.getText().toString();
                    if(password.isEmpty()){
                        Toast.makeText(this, "Password is required.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    verifyPasswordAndShowFinalWarning(password);
    }

    /**
     * Re-authenticates first. Deletion starts only after this succeeds and the final warning is
     * accepted.
     */
    private void verifyPasswordAndShowFinalWarning(String currentPassword) {
        if (currentUser == null || currentUser.getEmail() == null) return;
        
        showProgressDialog("Verifying your identity...");
        AuthCredential credential = EmailAuthProvider.getCredential(currentUser.getEmail(), currentPassword);
        currentUser.reauthenticate(credential).addOnCompleteListener(new AccountCallback(this, 5));
    }

    /**
     * Closes the "verifying" dialog in both cases. On success a second, explicit warning must be
     * accepted before performAccountDeletion runs.
     */
    private void onDeleteReauthenticated(Task<?> task) {
            dismissProgressDialog();
            if (task.isSuccessful()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("Final Warning")
                        .setMessage("This action is irreversible. All your data, including backups, will be permanently deleted. Are you sure you want to proceed?")
                        .setPositiveButton("Delete", (dialog, which) -> performAccountDeletion())
                        .setNegativeButton("Cancel", null)
                        .show();
            } else {
                Toast.makeText(AccountActivity.this, "Authentication failed. Incorrect password.", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Deletes in a fixed order: the users node, then the user_vaults node, then the auth account
     * itself.
     */
    private void performAccountDeletion() {
        if (currentUser == null) return;
        showProgressDialog("Deleting all your data...");
        usersRef.removeValue().addOnCompleteListener(new AccountCallback(this, 8));
    }

    /**
     * A failed removal of the users node is only logged, and the chain still moves on to the vault
     * node.
     */
    private void onAccountDataCleared(Task<?> dbTask) {
            if(!dbTask.isSuccessful()) Log.e(TAG, "Failed to delete from /users node", dbTask.getException());
            userVaultRef.removeValue().addOnCompleteListener(new AccountCallback(this, 3));
    }

    /**
     * A failed vault removal is also only logged. The progress dialog is replaced before the auth
     * user is deleted.
     */
    private void onVaultDeleteTaskComplete(Task<?> vaultTask) {
                if(!vaultTask.isSuccessful()) Log.e(TAG, "Failed to delete from /user_vaults node", vaultTask.getException());
                showProgressDialog("Deleting account...");
                currentUser.delete().addOnCompleteListener(new AccountCallback(this, 4));
    }

    /**
     * Local preferences are cleared only when the auth account was actually deleted. On failure
     * the user stays on this screen with the task's message.
     */
    private void onAccountDeletionTaskComplete(Task<?> authTask) {
                    dismissProgressDialog();
                    if (authTask.isSuccessful()) {
                        mainPrefs.edit().clear().apply();
                        Toast.makeText(AccountActivity.this, "Account deleted successfully.", Toast.LENGTH_LONG).show();
                        navigateToAuth();
                    } else {
                        Toast.makeText(AccountActivity.this, "Could not delete account. Please try again. \n" + authTask.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
    }

    /**
     * Measures the UTF-8 byte length of the stored list, not its character count, so each
     * multi-byte character adds 2 to 4 bytes toward the limit.
     */
    private void handleBackupNow() {
        String dataToBackup = mainPrefs.getString(KEY_PASSWORD_LIST, "[]");
        long dataSizeBytes = dataToBackup.getBytes(StandardCharsets.UTF_8).length;

        // For example, 2,097,152 bytes is over 1,048,576, and the message shows "2048.00 KB"
        // against "1024 KB". At exactly 1,048,576 bytes the backup is allowed.
        if (dataSizeBytes > MAX_BACKUP_SIZE_BYTES) {
            String sizeInKB = String.format(Locale.US, "%.2f KB", (double) dataSizeBytes / 1024.0);
            String maxSizeInKB = String.format(Locale.US, "%.0f KB", (double) MAX_BACKUP_SIZE_BYTES / 1024.0);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("Backup Limit Exceeded")
                    .setMessage(String.format(Locale.US, "Your current data size (%s) is larger than the 1MB (%s) limit for backups. Please reduce your data or contact support.", sizeInKB, maxSizeInKB))
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        promptForMasterPassword("Confirm Backup", "Please enter your Master Password to proceed.", new AccountCallback(this, 0));
    }

    /**
     * Checks the master password on the device before uploading. Both the success and failure
     * callbacks re-run checkDataForBackupability to reset the button.
     */
    private void onBackupPasswordConfirmed(String masterPassword) {
             String storedHash = mainPrefs.getString(KEY_MASTER_PASSWORD_HASH, "");
             String salt = mainPrefs.getString(KEY_PASSWORD_SALT, "");
             if(verifyPassword(masterPassword, storedHash, salt)){
                showProgressDialog("Backing up your data...");
                FirebaseSyncManager.getInstance().backupUserData(mainPrefs, masterPassword, new FirebaseSyncManager.BackupListener() {
                    @Override
                    public void onSuccess(long dataSize, int passwordCount) {
                        dismissProgressDialog();
                        checkDataForBackupability();
                        Toast.makeText(AccountActivity.this, "Backup Successful!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        dismissProgressDialog();
                        checkDataForBackupability();
                        new MaterialAlertDialogBuilder(AccountActivity.this)
                                .setTitle("Backup Failed")
                                .setMessage(e.getMessage())
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
             } else {
                 Toast.makeText(this, "Incorrect Master Password. Backup cancelled.", Toast.LENGTH_LONG).show();
             }
    }

    /**
     * Builds the reusable master password dialog. Callers supply the title, the message and the
     * listener that receives a non-empty password.
     */
    private void promptForMasterPassword(String title, String message, PasswordConfirmationListener listener) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        final TextInputLayout inputLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
        final TextInputEditText editText = dialogView.findViewById(R.id.edittext_password_confirm);
        inputLayout.setHint("Master Password");
        inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The positive button is wired up once shown so the dialog stays open on empty input.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setView(dialogView)
            .setPositiveButton("Confirm", null) // Set listener to null initially
            .setNegativeButton("Cancel", null)
            .create();

        // The show listener is needed because the positive button exists only once the dialog has
        // been shown.
        dialog.setOnShowListener(new PasswordDialogShowListener(editText, inputLayout, listener, dialog));
        dialog.show();
    }

    /**
     * getButton returns the button only after show, which is why this runs from the show listener.
     * Attaching a click listener directly to the button replaces AlertDialog's own handling, which
     * would close the dialog on every tap.
     */
    static void bindPasswordPromptButton(AlertDialog dialog, TextInputEditText editText, TextInputLayout inputLayout, PasswordConfirmationListener listener, DialogInterface d) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new ConfirmClickListener(editText, inputLayout, listener, dialog));
    }

    /**
     * Empty input sets an inline error and keeps the dialog open. Otherwise the error is cleared
     * and the listener runs before dismiss, so any dialog it opens appears while this one is still
     * showing.
     */
    static void onPasswordPromptClick(TextInputEditText editText, TextInputLayout inputLayout, PasswordConfirmationListener listener, AlertDialog dialog, View view) {
                String password = editText.getText().toString();
                if (password.isEmpty()) {
                    inputLayout.setError("Master Password cannot be empty.");
                } else {
                    inputLayout.setError(null); // Clear error
                    listener.onPasswordConfirmed(password);
                    dialog.dismiss(); // Dismiss only on success
                }
    }
    
    /**
     * updateChildren merges only bs and pc into the user node and leaves the other children as
     * they are. Changing bs also fires the persistent storage listener, which redraws the bar.
     */
    private void updateUserStats(long dataSizeKb, int passwordCount) {
        if (usersRef == null) return;

        HashMap<String, Object> statsToUpdate = new HashMap<>();
        statsToUpdate.put("bs", dataSizeKb);
        statsToUpdate.put("pc", passwordCount);

        usersRef.updateChildren(statsToUpdate)
                .addOnSuccessListener(aVoid -> Log.d(TAG, "User stats (bs, pc) updated successfully."))
                .addOnFailureListener(e -> Log.e(TAG, "Failed to update user stats.", e));
    }
    
    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a later
     * read in this process sees the new setting.
     */
    private void saveAutoBackupSetting(boolean isEnabled) {
        mainPrefs.edit().putBoolean(KEY_AUTO_BACKUP, isEnabled).apply();
    }

    /**
     * Formats the epoch-millisecond timestamp in the device's locale and time zone: a two-digit
     * day, full month name, four-digit year, then a 12-hour time with an AM/PM marker.
     */
    private void updateLastBackupTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm a", Locale.getDefault());
        tvLastBackup.setText("Last backup: " + sdf.format(new Date(timestamp)));
    }

    /**
     * Builds a non-cancelable dialog around an indeterminate bar, so the user cannot close it;
     * only dismissProgressDialog does.
     */
    private void showProgressDialog(String message) {
        // Only one progress dialog is tracked, so close any earlier one first.
        dismissProgressDialog();
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle("Processing").setMessage(message).setCancelable(false);
        LinearProgressIndicator indicator = new LinearProgressIndicator(this, null);
        indicator.setIndeterminate(true);
        // setPadding takes raw pixels, so this is 16 px on every side regardless of screen
        // density.
        indicator.setPadding(16, 16, 16, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(indicator);
        dialogBuilder.setView(layout);
        progressDialog = dialogBuilder.create();
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists or it is already closed, so each step can call it
     * unconditionally.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes every activity in the task, so pressing back in
     * AuthActivity cannot return here.
     */
    private void navigateToAuth() {
        Intent intent = new Intent(this, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * When the user node exists, st is set to "l" first and sign-out waits for that write to
     * finish. The direct sign-out branch handles a null reference.
     */
    private void handleLogout() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle("Confirm Log Out")
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton("Log Out", (dialog, which) -> {
                    if (usersRef != null) {
                        usersRef.child("st").setValue("l").addOnCompleteListener(new AccountCallback(this, 10));
                    } else {
                        mAuth.signOut();
                        navigateToAuth();
                    }
                })
                .setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Starts two reads: a persistent listener on the user node for the backup size, and a one-time
     * read of the vault's lastBackup value.
     */
    private void fetchBackupInfoFromFirebase() {
        // Shows the error in the storage label instead of registering any listener, which also
        // leaves storageListener null for onDestroy.
        if (usersRef == null || userVaultRef == null) {
            Log.e(TAG, "Database references are null.");
            tvStorageUsage.setText("Error: Database not initialized.");
            return;
        }

        // This listener stays attached until onDestroy, so the storage bar updates whenever the user
        // node changes.
        // A null "bs" value leaves the previous cloudSizeKb in place. "bs" is written in whole KB.
        usersRef.addValueEventListener(storageListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists() && snapshot.hasChild("bs")) {
                    Long sizeKb = snapshot.child("bs").getValue(Long.class);
                    if (sizeKb != null) cloudSizeKb = sizeKb;
                    calculateAndUpdateTotalStorage();
                } else {
                    // A missing user node or missing bs child resets the cloud share to zero. This
                    // happens, for example, after the node is removed during account deletion.
                    cloudSizeKb = 0;
                    calculateAndUpdateTotalStorage();
                }
            }

            // A read error also resets the cloud share to zero, so the bar and label still render.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to read user storage size.", error.toException());
                cloudSizeKb = 0;
                calculateAndUpdateTotalStorage();
            }
        });

        userVaultRef.child("lastBackup").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The value is epoch milliseconds. An absent value means no backup was ever
                // recorded, and the label says "Never".
                if (snapshot.exists()) {
                    long lastBackupTimestamp = snapshot.getValue(Long.class);
                    updateLastBackupTime(lastBackupTimestamp);
                } else {
                    tvLastBackup.setText("Last backup: Never");
                }
            }

            // A failed read leaves a message in the label rather than the default layout text.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to read last backup timestamp.", error.toException());
                tvLastBackup.setText("Last backup: Couldn't be fetched");
            }
        });
    }
    
    /**
     * "[]" is 2 characters, so a missing or empty list disables Backup Now. Any longer string,
     * such as "[{}]" with 4 characters, enables it.
     */
    private void checkDataForBackupability() {
        String currentData = mainPrefs.getString(KEY_PASSWORD_LIST, "[]");
        btnBackupNow.setEnabled(!(currentData.length() <= 2));
    }

    /**
     * For example, 300 KB in the cloud plus 212 KB local is 512 KB, shown as "512.00 KB / 1024 KB
     * Used", and 512 * 100 / 1024 gives 50 %. 2048 KB gives 200, capped at 100, and 10 KB
     * truncates to 0.
     */
    private void calculateAndUpdateTotalStorage() {
        long totalUsageKb = cloudSizeKb + localSizeKb;
        String usageFormatted = String.format(Locale.US, "%.2f KB / %.0f KB Used", (double) totalUsageKb / 1.0, (double) MAX_BACKUP_SIZE_KB);
        tvStorageUsage.setText(usageFormatted);
        int progressPercentage = (int) (((double) totalUsageKb * 100.0) / (double) MAX_BACKUP_SIZE_KB);
        progressStorage.setProgressCompat(Math.min(progressPercentage, 100), true);
        progressStorage.setVisibility(View.VISIBLE);
    }

    /**
     * Draws 16 random bytes from SecureRandom and Base64-encodes them without line breaks, giving
     * a 24-character string that ends in "==".
     */
    private static String generateSalt() {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    /**
     * PBKDF2 with HMAC-SHA256 at 65,536 iterations and a 256-bit key, so the result is 32 bytes,
     * or 44 Base64 characters. It returns null if the algorithm or the key spec is rejected.
     */
    private static String hashPassword(String password, String saltStr) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(saltStr, Base64.NO_WRAP), 65536, 256);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] hash = f.generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.e(TAG, "Error hashing password", e);
            return null;
        }
    }

    /**
     * Fails without hashing when the hash or the salt is null or empty. A null result from
     * hashPassword also compares unequal.
     */
    private static boolean verifyPassword(String plainPassword, String storedHash, String storedSaltString) {
        if (storedHash == null || storedHash.isEmpty() || storedSaltString == null || storedSaltString.isEmpty()) return false;
        String calculatedHash = hashPassword(plainPassword, storedSaltString);
        // The comparison is plain string equality on the Base64 forms.
        return storedHash.equals(calculatedHash);
    }

    /**
     * Static bridges for the helper classes: AccountClickListener, ToggleListener, AccountCallback,
     * AccountTaskListener, AccountDialogClickListener, DialogClickAction, DialogClickHandler,
     * AccountBackupListener, AccountRestoreListener, AccountDataListener and PasswordChangeListener.
     */
    static void onBackupNowClick(AccountActivity activity, View view) {
        activity.handleBackupNow();
    }

    static void onRestoreDataClick(AccountActivity activity, View view) {
        activity.handleRestoreData();
    }

    static void onChangeNameClick(AccountActivity activity, View view) {
        activity.handleChangeName();
    }

    static void onChangeEmailClick(AccountActivity activity, View view) {
        activity.handleChangeEmail();
    }

    static void onChangePasswordClick(AccountActivity activity, View view) {
        activity.handleChangePassword();
    }

    static void onChangeMasterPasswordClick(AccountActivity activity, View view) {
        activity.handleChangeMasterPassword();
    }

    static void onDeleteAccountClick(AccountActivity activity, View view) {
        activity.handleDeleteAccount();
    }

    static void onLogoutClick(AccountActivity activity, View view) {
        activity.handleLogout();
    }

    static void onToolbarNavigationClick(AccountActivity activity, View view) {
        activity.onBackPressed();
    }

    static void onAutoBackupToggled(AccountActivity activity, CompoundButton buttonView, boolean isChecked) {
        // isPressed is true only while the user is touching the switch. Programmatic setChecked
        // calls, like the one in loadUserSettings, are therefore not saved.
        if (buttonView.isPressed()) {
            activity.saveAutoBackupSetting(isChecked);
        }
    }

    static void onBackupPasswordConfirmed(AccountActivity activity, String masterPassword) {
        activity.onBackupPasswordConfirmed(masterPassword);
    }

    static void onRestoreDataReady(AccountActivity activity, String masterPassword) {
        activity.onRestoreDataReady(masterPassword);
    }

    static void onMasterPasswordChangeConfirmed(AccountActivity activity, String currentMasterPassword) {
        activity.onMasterPasswordChangeConfirmed(currentMasterPassword);
    }

    static void onResumeReloaded(AccountActivity activity, Task task) {
        activity.onResumeReloaded(task);
    }

    static void onDeleteReauthenticated(AccountActivity activity, Task task) {
        activity.onDeleteReauthenticated(task);
    }

    static void onAccountDataCleared(AccountActivity activity, Task task) {
        activity.onAccountDataCleared(task);
    }

    static void onVaultDeleteTaskComplete(AccountActivity activity, Task task) {
        activity.onVaultDeleteTaskComplete(task);
    }

    static void onAccountDeletionTaskComplete(AccountActivity activity, Task task) {
        activity.onAccountDeletionTaskComplete(task);
    }

    static void onEmailUpdatedInDb(AccountActivity activity, Task task) {
        activity.onEmailUpdatedInDb(task);
    }

    static void onLoginPasswordUpdated(AccountActivity activity, Task task) {
        activity.onLoginPasswordUpdated(task);
    }

    static void onLogoutTaskComplete(AccountActivity activity, Task task) {
        // Signs out and navigates without looking at the task, so a failed status write still ends
        // the session.
        activity.mAuth.signOut();
        activity.navigateToAuth();
    }

    static void onUserNameUpdated(AccountActivity activity, String newName, Task task) {
        activity.onUserNameUpdated(newName, task);
    }

    static void onUserNameSynced(AccountActivity activity, String newName, Task task) {
        activity.onUserNameSynced(newName, task);
    }

    static void onEmailUpdateAuthorized(AccountActivity activity, String newEmail, Task task) {
        activity.onEmailUpdateAuthorized(newEmail, task);
    }

    static void onAuthEmailUpdated(AccountActivity activity, String newEmail, Task task) {
        activity.onAuthEmailUpdated(newEmail, task);
    }

    static void onLoginPasswordVerified(AccountActivity activity, String newPassword, Task task) {
        activity.onLoginPasswordVerified(newPassword, task);
    }

    static void onChangeNameConfirmed(AccountActivity activity, TextInputEditText editText, DialogInterface dialog, int which) {
        activity.onChangeNameConfirmed(editText, dialog, which);
    }

    static void onChangeEmailConfirmed(AccountActivity activity, TextInputEditText editText, DialogInterface dialog, int which) {
        activity.onChangeEmailConfirmed(editText, dialog, which);
    }

    static void onChangePasswordConfirmed(AccountActivity activity, TextInputEditText editText, DialogInterface dialog, int which) {
        activity.onChangePasswordConfirmed(editText, dialog, which);
    }

    static void onDeleteAccountConfirmed(AccountActivity activity, TextInputEditText editText, DialogInterface dialog, int which) {
        activity.onDeleteAccountConfirmed(editText, dialog, which);
    }

    static void onEmailPasswordConfirmed(AccountActivity activity, TextInputEditText editText, String newEmail, DialogInterface dialog, int which) {
        activity.onEmailPasswordConfirmed(editText, newEmail, dialog, which);
    }

    static void onNewLoginPasswordConfirmed(AccountActivity activity, TextInputEditText newPasswordEt, TextInputEditText confirmPasswordEt, String currentPassword, DialogInterface dialog, int which) {
        activity.onNewLoginPasswordConfirmed(newPasswordEt, confirmPasswordEt, currentPassword, dialog, which);
    }

    static void onNewMasterPasswordConfirmed(AccountActivity activity, TextInputEditText newPasswordEt, TextInputEditText confirmPasswordEt, String currentPassword, DialogInterface dialog, int which) {
        activity.onNewMasterPasswordConfirmed(newPasswordEt, confirmPasswordEt, currentPassword, dialog, which);
    }

    static void hideProgressDialog(AccountActivity activity) {
        activity.dismissProgressDialog();
    }

    static SharedPreferences getMainPrefs(AccountActivity activity) {
        // Returns the activity's own instance, so edits made through it are seen by this screen
        // and by FirebaseSyncManager.
        return activity.mainPrefs;
    }

    static String createSalt() {
        // Each call draws a new salt. Storing it next to the hash is left to the caller.
        return generateSalt();
    }

    static String derivePasswordHash(String password, String saltStr) {
        return hashPassword(password, saltStr);
    }

    static boolean matchesPasswordHash(String plainPassword, String storedHash, String storedSaltString) {
        // Delegates to verifyPassword, keeping its rule that a missing hash or salt always fails.
        return verifyPassword(plainPassword, storedHash, storedSaltString);
    }

    static void pushUserStats(AccountActivity activity, long dataSize, int passwordCount) {
        activity.updateUserStats(dataSize, passwordCount);
    }

    static void loadBackupInfo(AccountActivity activity) {
        activity.fetchBackupInfoFromFirebase();
    }

    static void refreshBackupability(AccountActivity activity) {
        activity.checkDataForBackupability();
    }

    static void setCloudSizeKb(AccountActivity activity, long sizeKb) {
        // Sets the field only. Call refreshTotalStorage afterwards to update the label and the
        // bar.
        activity.cloudSizeKb = sizeKb;
    }

    static void setLocalSizeKb(AccountActivity activity, long sizeKb) {
        // Also sets the field only. The storage display changes on the next refreshTotalStorage
        // call or storage listener event.
        activity.localSizeKb = sizeKb;
    }

    static void refreshTotalStorage(AccountActivity activity) {
        activity.calculateAndUpdateTotalStorage();
    }

    static TextView getLastBackupView(AccountActivity activity) {
        return activity.tvLastBackup;
    }

    static TextView getStorageUsageView(AccountActivity activity) {
        return activity.tvStorageUsage;
    }

    static void showLastBackupTime(AccountActivity activity, long timestamp) {
        activity.updateLastBackupTime(timestamp);
    }
    
    /**
     * Receives the non-empty, untrimmed text from the master password prompt, and is called before
     * that prompt is dismissed.
     */
    public interface PasswordConfirmationListener {
        void onPasswordConfirmed(String masterPassword);
    }
}
