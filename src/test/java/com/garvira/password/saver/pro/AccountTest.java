/*
 * Exercises AccountActivity against the test Firebase and the "data" preferences. Each test starts
 * signed in, with three saved entries and a stored master password hash. It then drives the
 * screen's dialogs and checks the views, the preferences, and the nodes under "users/" and
 * "user_vaults/" keyed by the uid. Dialog steps go through confirm, which waits for the next
 * dialog, types into it and presses its positive button. Database checks go through read, which
 * idles the main looper until a single-value read has answered.
 */
package com.garvira.password.saver.pro;

import static com.garvira.password.saver.pro.TestSupport.await;
import static com.garvira.password.saver.pro.TestSupport.idle;
import static com.garvira.password.saver.pro.TestSupport.latest;
import static com.garvira.password.saver.pro.TestSupport.press;
import static com.garvira.password.saver.pro.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The account screen, signed in with entries saved. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The login password is for Firebase sign-in and the master password is for the local vault;
     * they differ so each assertion shows which one a dialog checked.
     */
    private static final String EMAIL = "sara@example.com";
    private static final String LOGIN = "login-pass";
    private static final String MASTER = "master-pass";

    private SharedPreferences prefs;
    private FirebaseUser user;
    /**
     * The exact JSON written to "listmap", compared character for character after each restore.
     */
    private String entries;

    @Before
    public void signInWithEntries() {
        // Both fakes are reset so that no user or node survives from an earlier test.
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, LOGIN);
        user = FirebaseAuth.getInstance().getCurrentUser();
        // The display name set here is the name the screen must show at first.
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Sara").build());
        // Three entries with long notes: more than 2 KB, so the storage shows whole kilobytes.
        List<Map<String, Object>> list = new ArrayList<>();
        for (String title : new String[]{"Mail", "Bank", "Shop"}) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("title", title);
            entry.put("account", "sara");
            entry.put("password", title + "-secret");
            // A 900-character string of 'n': the char array starts as all '\0' and replace turns
            // each one into 'n'. Three such notes push the JSON past 2700 bytes.
            entry.put("note", new String(new char[900]).replace('\0', 'n'));
            list.add(entry);
        }
        entries = new Gson().toJson(list);
        // The salt and the hash derived from it are stored under the keys that the master password
        // checks compare against.
        String salt = AccountActivity.createSalt();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
        prefs.edit().clear().putString("listmap", entries).putString("password_salt", salt)
                .putString("master_password_hash", AccountActivity.derivePasswordHash(MASTER, salt)).apply();
        Map<String, Object> stats = new HashMap<>();
        // Status "a" is the value a normal sign-in writes in AuthFlowTest, so tests can see that a
        // refused action leaves it unchanged.
        stats.put("st", "a");
        stats.put("em", EMAIL);
        FirebaseDatabase.getInstance().getReference("users/" + user.getUid()).setValue(stats);
    }

    @Test
    public void showsNameEmailStorageAndLastBackup_andKeepsAutoBackupSwitch() throws Exception {
        // updateUserStats writes the "bs" child asynchronously, so the test waits for it before
        // opening the screen.
        FirebaseSyncManager.getInstance().updateUserStats(prefs);
        await(() -> read("users/" + user.getUid() + "/bs") != null);
        // A fixed epoch time in milliseconds, formatted below in the same pattern the screen must
        // use.
        long lastBackup = 1_700_000_000_000L;
        FirebaseDatabase.getInstance().getReference("user_vaults/" + user.getUid() + "/lastBackup").setValue(lastBackup);

        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
        idle();
        AccountActivity activity = screen.get();
        assertEquals("Sara", text(activity, R.id.tv_user_name));
        assertEquals(EMAIL, text(activity, R.id.tv_user_email));
        // Integer division drops the remainder: a 2900-byte JSON, for example, gives 2900 / 1024 =
        // 2, shown as "2.00 KB / 1024 KB Used".
        long kb = entries.getBytes(StandardCharsets.UTF_8).length / 1024;
        assertTrue(kb >= 2);
        // Locale.US fixes the decimal point in the expected text.
        assertEquals(String.format(Locale.US, "%.2f KB / 1024 KB Used", (double) kb), text(activity, R.id.tv_storage_usage));
        // Uses the default locale, as the screen does, so month names agree on any machine.
        assertEquals("Last backup: " + new SimpleDateFormat("dd MMMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(lastBackup)),
                text(activity, R.id.tv_last_backup));

        MaterialSwitch autoBackup = activity.findViewById(R.id.switch_auto_backup);
        assertTrue(autoBackup.isChecked());
        // The pressed state is set around the click so the toggle looks like a touch rather than a
        // change made in code.
        autoBackup.setPressed(true);
        autoBackup.performClick();
        autoBackup.setPressed(false);
        // With true as the default, the assertion passes only if false was actually stored.
        assertFalse(prefs.getBoolean("auto_backup_enabled", true));
        // A newly built screen must read the stored false back.
        assertFalse(((MaterialSwitch) start().findViewById(R.id.switch_auto_backup)).isChecked());

        // a closed screen no longer follows the user's stats
        screen.pause().stop().destroy();
        // After destroy, writing 512 to "bs" and idling must leave the earlier kilobyte text on
        // the old views.
        FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/bs").setValue(512L);
        idle();
        assertEquals(String.format(Locale.US, "%.2f KB / 1024 KB Used", (double) kb), text(activity, R.id.tv_storage_usage));
    }

    @Test
    public void backupAsksMasterPassword_andRestoreWithItBringsEntriesBack() throws Exception {
        AccountActivity activity = start();
        String vault = "user_vaults/" + user.getUid();

        // The first attempt uses a wrong master password: it gets a toast, and nothing is written
        // under the vault path.
        activity.findViewById(R.id.btn_backup_now).performClick();
        confirm(R.id.edittext_password_confirm, "wrong-master");
        assertEquals("Incorrect Master Password. Backup cancelled.", ShadowToast.getTextOfLatestToast());
        assertNull(read(vault));

        activity.findViewById(R.id.btn_backup_now).performClick();
        confirm(R.id.edittext_password_confirm, MASTER);
        // The upload is asynchronous, so the test waits for the success toast before reading the
        // vault.
        await(() -> "Backup Successful!".equals(ShadowToast.getTextOfLatestToast()));
        Map<?, ?> stored = (Map<?, ?>) read(vault);
        assertTrue(stored.get("lastBackup") instanceof Long);
        assertTrue(stored.get("salt") instanceof String);
        // The entry title "Bank" must not appear in plain text inside the uploaded data.
        assertFalse(((String) stored.get("encryptedData")).contains("Bank"));

        // Emptying the local list makes a successful restore visible.
        prefs.edit().putString("listmap", "[]").apply();
        activity.findViewById(R.id.btn_restore_data).performClick();
        // The restore button opens a first dialog whose positive button leads to the master
        // password prompt.
        press(latest());
        confirm(R.id.edittext_password_confirm, "wrong-master");
        await(() -> "Restore Failed".equals(title(latest())));
        // A failed restore must leave the local list as it was.
        assertEquals("[]", prefs.getString("listmap", null));

        activity.findViewById(R.id.btn_restore_data).performClick();
        press(latest());
        confirm(R.id.edittext_password_confirm, MASTER);
        await(() -> "Restore Successful".equals(title(latest())));
        assertEquals(entries, prefs.getString("listmap", null));
        // Pressing the success dialog's button ends the session, which the next line checks.
        press(latest());
        assertBackAtSignIn(activity);
    }

    @Test
    public void changesNameEmailAndLoginPassword_inAuthAndUsersNode() {
        AccountActivity activity = start();
        String node = "users/" + user.getUid();

        // The rename dialog reuses the password-confirm field for the new name. The change must
        // reach Firebase Auth, the "dn" child and the name on screen.
        activity.findViewById(R.id.tv_change_name).performClick();
        confirm(R.id.edittext_password_confirm, "Sara Khan");
        assertEquals("Sara Khan", user.getDisplayName());
        assertEquals("Sara Khan", read(node + "/dn"));
        assertEquals("Sara Khan", text(activity, R.id.tv_user_name));

        // Changing the login password first asks for the current one; a second dialog then takes
        // the new password and its confirmation.
        activity.findViewById(R.id.tv_change_password).performClick();
        confirm(R.id.edittext_password_confirm, LOGIN);
        // "short" has 5 characters, one fewer than the 6 required.
        type(latest(), R.id.edit_text_new_password, "short");
        confirm(R.id.edit_text_confirm_password, "short");
        assertEquals("Passwords must match and be at least 6 characters.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_change_password).performClick();
        confirm(R.id.edittext_password_confirm, LOGIN);
        type(latest(), R.id.edit_text_new_password, "new-login");
        confirm(R.id.edit_text_confirm_password, "new-login");
        assertEquals("Login password updated successfully.", ShadowToast.getTextOfLatestToast());
        // Signing in with the new password succeeds, so Firebase Auth itself was updated.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "new-login").isSuccessful());

        // The e-mail change asks for the new address and then the login password. LOGIN was
        // replaced above, so re-authentication with it fails and the e-mail stays as it was.
        activity.findViewById(R.id.tv_change_email).performClick();
        confirm(R.id.edittext_password_confirm, "sara.k@example.com");
        confirm(R.id.edittext_password_confirm, LOGIN);
        assertEquals("Authentication failed. Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, user.getEmail());
        activity.findViewById(R.id.tv_change_email).performClick();
        confirm(R.id.edittext_password_confirm, "sara.k@example.com");
        confirm(R.id.edittext_password_confirm, "new-login");
        // With the current password the address changes both in Firebase Auth and in the "em"
        // child, and the screen then offers to log out.
        assertEquals("sara.k@example.com", user.getEmail());
        assertEquals("sara.k@example.com", read(node + "/em"));
        assertEquals("Confirm Log Out", title(latest()));
    }

    @Test
    public void changeMasterPassword_reencryptsVault_oldNoLongerUnlocks_newDoes() throws Exception {
        String vault = "user_vaults/" + user.getUid();
        // Makes a first backup under the old master password. Its listener is ignored; the test
        // waits on the vault node instead.
        FirebaseSyncManager.getInstance().backupUserData(prefs, MASTER, new FirebaseSyncManager.BackupListener() {
            @Override public void onSuccess(long dataSize, int passwordCount) { }
            @Override public void onFailure(Exception e) { }
        });
        await(() -> read(vault) != null);
        // Kept so that the salt and ciphertext can be compared after the change.
        Map<?, ?> before = (Map<?, ?>) read(vault);
        AccountActivity activity = start();

        activity.findViewById(R.id.tv_change_master_password).performClick();
        // A wrong current master password is refused before any new password is asked for.
        confirm(R.id.edittext_password_confirm, "wrong-master");
        assertEquals("Incorrect Master Password. Please try again.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_change_master_password).performClick();
        confirm(R.id.edittext_password_confirm, MASTER);
        type(latest(), R.id.edit_text_new_password, "new-master");
        confirm(R.id.edit_text_confirm_password, "new-master");
        // Re-encrypting and uploading are asynchronous, so the test waits for the success dialog.
        await(() -> "Success".equals(title(latest())));

        Map<?, ?> after = (Map<?, ?>) read(vault);
        // A new salt and new ciphertext show that the vault was encrypted again under the new
        // password.
        assertNotEquals(before.get("salt"), after.get("salt"));
        assertNotEquals(before.get("encryptedData"), after.get("encryptedData"));
        // The local hash must match the new password under the new local salt, and no longer match
        // the old password.
        String salt = prefs.getString("password_salt", null);
        assertEquals(AccountActivity.derivePasswordHash("new-master", salt), prefs.getString("master_password_hash", null));
        assertNotEquals(AccountActivity.derivePasswordHash(MASTER, salt), prefs.getString("master_password_hash", null));
        // The auto-backup after a save reads this key Base64-decoded.
        assertEquals("new-master", new String(Base64.decode(prefs.getString("master_key_b64", ""), Base64.DEFAULT)));
        // Restoring with the old password must fail and restoring with the new one must succeed,
        // giving back the original entries.
        assertEquals("failure", restore(MASTER));
        assertEquals("success", restore("new-master"));
        assertEquals(entries, prefs.getString("listmap", null));

        // The success dialog's button signs out, as it does after a restore.
        press(latest());
        assertBackAtSignIn(activity);
    }

    @Test
    public void deleteAccount_afterFinalWarning_removesUserAndVault() {
        String node = "users/" + user.getUid();
        String vault = "user_vaults/" + user.getUid();
        // A vault child is written first so that the vault's deletion can be seen.
        FirebaseDatabase.getInstance().getReference(vault + "/lastBackup").setValue(1L);
        AccountActivity activity = start();

        activity.findViewById(R.id.btn_delete_account).performClick();
        // A wrong login password is refused, and the user node's status stays "a".
        confirm(R.id.edittext_password_confirm, "wrong-login");
        assertEquals("Authentication failed. Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertEquals("a", read(node + "/st"));

        activity.findViewById(R.id.btn_delete_account).performClick();
        confirm(R.id.edittext_password_confirm, LOGIN);
        // The correct password only brings up the final warning; nothing is deleted until its
        // button is pressed.
        assertEquals("Final Warning", title(latest()));
        assertEquals("a", read(node + "/st"));
        press(latest());
        assertNull(read(node));
        assertNull(read(vault));
        // Once the user is removed, the old credentials no longer sign in.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, LOGIN).isSuccessful());
        assertBackAtSignIn(activity);
    }

    @Test
    public void logOut_setsStatusAndReturnsToSignIn() {
        AccountActivity activity = start();
        activity.findViewById(R.id.btn_logout).performClick();
        assertEquals("Confirm Log Out", title(latest()));
        press(latest());
        // Logging out writes status "l" before returning to sign-in.
        assertEquals("l", read("users/" + user.getUid() + "/st"));
        assertBackAtSignIn(activity);
    }

    @Test
    public void backupNow_needsEntries_andStaysUnderOneMegabyte() {
        // With no entries, the backup button is disabled.
        prefs.edit().putString("listmap", "[]").apply();
        assertFalse(start().findViewById(R.id.btn_backup_now).isEnabled());

        // One string of 1024 * 1024 'x' plus the brackets and quotes makes 1,048,580 bytes, just
        // over the 1,048,576 bytes of one megabyte. The button is therefore enabled, yet the click
        // shows the limit dialog.
        prefs.edit().putString("listmap", "[\"" + new String(new char[1024 * 1024]).replace('\0', 'x') + "\"]").apply();
        AccountActivity activity = start();
        assertTrue(activity.findViewById(R.id.btn_backup_now).isEnabled());
        activity.findViewById(R.id.btn_backup_now).performClick();
        assertEquals("Backup Limit Exceeded", title(latest()));
    }

    private AccountActivity start() {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // idle lets listeners started during setup deliver their data before the test reads the
        // views.
        idle();
        return activity;
    }

    private static String text(AccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(AlertDialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /** Types into the latest dialog, once shown, and presses its positive button. */
    private static void confirm(int id, String value) {
        // The dialog opened by the previous click may not be shown yet, so the looper runs first.
        idle();
        type(latest(), id, value);
        press(latest());
    }

    /**
     * Returns the value at the path, or null when there is none; idle is what lets the
     * single-value listener run before the array is read.
     */
    private static Object read(String path) {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    /**
     * Calls restoreUserData directly with the given password and waits until its listener reports,
     * returning "success" or "failure".
     */
    private String restore(String masterPassword) throws InterruptedException {
        String[] outcome = {null};
        FirebaseSyncManager.getInstance().restoreUserData(prefs, masterPassword, new FirebaseSyncManager.RestoreListener() {
            @Override public void onSuccess() { outcome[0] = "success"; }
            @Override public void onFailure(Exception e) { outcome[0] = "failure"; }
        });
        await(() -> outcome[0] != null);
        return outcome[0];
    }

    /**
     * The user must be signed out, and AuthActivity must be the next activity the screen started.
     */
    private void assertBackAtSignIn(AccountActivity activity) {
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }
}
