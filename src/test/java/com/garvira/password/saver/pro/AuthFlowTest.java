/*
 * Covers the way into the vault using the test Firebase, Robolectric and the "data" preferences.
 * AuthActivity signs up, signs in, sends password resets, handles Google sign-in and blocked
 * accounts. MainActivity creates or checks the master password and can restore a cloud backup at
 * first start. LockActivity asks for the password again after the auto-lock time. The Firebase
 * fakes and the SessionManager singleton are reset before each test. The helpers build activities,
 * type, click and idle the main looper so that asynchronous results land before assertions.
 */
package com.garvira.password.saver.pro;

import static com.garvira.password.saver.pro.TestSupport.await;
import static com.garvira.password.saver.pro.TestSupport.idle;
import static com.garvira.password.saver.pro.TestSupport.latest;
import static com.garvira.password.saver.pro.TestSupport.press;
import static com.garvira.password.saver.pro.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.HashSet;

/** Sign-in (AuthActivity), the master password (MainActivity) and the lock (LockActivity). */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {

    /**
     * As in AccountTest, the login and master passwords differ so that each check can be traced to
     * the right one.
     */
    private static final String EMAIL = "omar@example.com";
    private static final String LOGIN = "login-pass";
    private static final String MASTER = "master-pass";

    private SharedPreferences prefs;

    @Before
    public void reset() {
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
        // Clearing the singleton drops any unlocked flag and background timestamp that an earlier
        // test left behind.
        SessionManager.instance = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @Test
    public void register_thenSignIn_refusingAnEmptyFieldAndAWrongPassword() {
        AuthActivity auth = start(AuthActivity.class);
        // Switches the screen to registration, which shows the name field and the privacy
        // checkbox.
        click(auth, R.id.tv_toggle_action);
        fill(auth, R.id.et_name, "Omar");
        fill(auth, R.id.et_email, EMAIL);
        fill(auth, R.id.et_password, LOGIN);
        // While the privacy box is unticked, no account is created.
        click(auth, R.id.btn_action);
        assertEquals("Please agree to the Privacy Policy to continue.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        ((CheckBox) auth.findViewById(R.id.checkbox_privacy)).setChecked(true);
        click(auth, R.id.btn_action);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("Omar", user.getDisplayName());
        // Registration writes the display name and e-mail to the user's "dn" and "em" children
        // before MainActivity opens.
        assertEquals("Omar", read("users/" + user.getUid() + "/dn"));
        assertEquals(EMAIL, read("users/" + user.getUid() + "/em"));
        assertStarted(auth, MainActivity.class);

        FirebaseAuth.getInstance().signOut();
        auth = start(AuthActivity.class);
        fill(auth, R.id.et_email, EMAIL);
        click(auth, R.id.btn_action);
        // An empty password is flagged on its field before any sign-in is tried.
        assertEquals("Password is required", ((TextInputLayout) auth.findViewById(R.id.til_password)).getError().toString());
        fill(auth, R.id.et_password, "wrong-pass");
        click(auth, R.id.btn_action);
        // A wrong password shows the failure message after the prefix and starts no activity.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed: "));
        assertNull(shadowOf(auth).getNextStartedActivity());
        fill(auth, R.id.et_password, LOGIN);
        click(auth, R.id.btn_action);
        // A successful sign-in writes status "a".
        assertEquals("a", read("users/" + user.getUid() + "/st"));
        assertStarted(auth, MainActivity.class);
    }

    @Test
    public void forgotPassword_sendsTheResetToAKnownEmailOnly() {
        // account creates the user and signs out again, so the screen starts signed out with a
        // known e-mail.
        account(EMAIL);
        AuthActivity auth = start(AuthActivity.class);
        fill(auth, R.id.et_email, EMAIL);
        click(auth, R.id.tv_forgot_password);
        // The reset dialog is prefilled with the e-mail already typed on the screen.
        assertEquals(EMAIL, ((EditText) latest().findViewById(R.id.et_dialog_email)).getText().toString());
        press(latest());
        assertEquals("A password reset link was sent to " + EMAIL, ShadowToast.getTextOfLatestToast());
        click(auth, R.id.tv_forgot_password);
        ((EditText) latest().findViewById(R.id.et_dialog_email)).setText("nobody@example.com");
        press(latest());
        // An address with no account gets the failure toast instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not send the reset e-mail: "));
    }

    @Test
    public void googleSignIn_withTheSuppliedResult_savesTheNewUserAndOpensMain() {
        AuthActivity auth = start(AuthActivity.class);
        // The click starts the Google sign-in request, which googleResult then answers.
        click(auth, R.id.btn_google_sign_in);
        googleResult(auth, "lina@example.com");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("lina@example.com", user.getEmail());
        assertEquals("lina@example.com", read("users/" + user.getUid() + "/em"));
        assertStarted(auth, MainActivity.class);
    }

    @Test
    public void googleSignIn_onAnEmailAccount_linksGoogleAfterItsPassword() {
        account(EMAIL);
        AuthActivity auth = start(AuthActivity.class);
        click(auth, R.id.btn_google_sign_in);
        googleResult(auth, EMAIL);
        // The e-mail already belongs to a password account, so Google sign-in stops and asks for
        // that password first; nobody is signed in yet.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        ((EditText) latest().findViewById(R.id.edittext_password_confirm)).setText(LOGIN);
        press(latest());
        // After the password is given, the Google credential is linked, so the later Google
        // sign-in of the same e-mail succeeds straight away.
        assertEquals("Google sign-in is now linked to your account.", ShadowToast.getTextOfLatestToast());
        assertStarted(auth, MainActivity.class);
        FirebaseAuth.getInstance().signOut();
        auth = start(AuthActivity.class);
        click(auth, R.id.btn_google_sign_in);
        googleResult(auth, EMAIL);
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertStarted(auth, MainActivity.class);
    }

    @Test
    public void privacyLink_showsThePolicy_andAgreeingTicksTheBox() {
        AuthActivity auth = start(AuthActivity.class);
        click(auth, R.id.tv_toggle_action);
        CheckBox box = auth.findViewById(R.id.checkbox_privacy);
        ((Spanned) box.getText()).getSpans(0, box.length(), ClickableSpan.class)[0].onClick(box);
        idle();
        assertEquals("Privacy Policy", title(latest()));
        press(latest());
        // Agreeing in the dialog ticks the box.
        assertTrue(box.isChecked());
        assertEquals("Thank you for agreeing to the Privacy Policy.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedAccount_signingIn_getsTheSuspensionDialog_andLogoutSignsOut() {
        FirebaseUser user = account(EMAIL);
        // The status is set to "blocked" before the sign-in.
        FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/st").setValue("blocked");
        AuthActivity auth = start(AuthActivity.class);
        fill(auth, R.id.et_email, EMAIL);
        fill(auth, R.id.et_password, LOGIN);
        click(auth, R.id.btn_action);
        assertEquals("Account Suspended", title(latest()));
        // The dialog appears while the user is still signed in; only its button signs out, and no
        // screen is opened.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        press(latest());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void masterPassword_isCreatedWithItsConfirmation_thenUnlocks_refusingAWrongOne() {
        signIn();
        MainActivity main = start(MainActivity.class);
        // With no cloud backup and no stored hash, MainActivity opens without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        fill(main, R.id.edittext_password, MASTER);
        click(main, R.id.button_enter);
        ((EditText) latest().findViewById(R.id.edittext_password_confirm)).setText("other-pass");
        press(latest());
        // A different confirmation keeps the dialog open with an error and stores no hash.
        assertTrue(latest().isShowing());
        assertEquals("Passwords do not match.", ((TextInputLayout) latest().findViewById(R.id.text_input_layout_confirm)).getError().toString());
        assertFalse(prefs.contains("master_password_hash"));
        ((EditText) latest().findViewById(R.id.edittext_password_confirm)).setText(MASTER);
        press(latest());
        assertHome(main);
        // The stored hash must match the master password under the stored salt, and master_key_b64
        // must hold that password in Base64.
        assertTrue(AccountActivity.matchesPasswordHash(MASTER, prefs.getString("master_password_hash", ""), prefs.getString("password_salt", "")));
        assertEquals(MASTER, new String(Base64.decode(prefs.getString("master_key_b64", ""), Base64.DEFAULT)));

        main = start(MainActivity.class);
        // Once a hash is stored, the button reads "Unlock" instead of offering to create a vault.
        assertEquals("Unlock", ((TextView) main.findViewById(R.id.button_enter)).getText().toString());
        fill(main, R.id.edittext_password, "wrong-pass");
        click(main, R.id.button_enter);
        // A wrong password gets the field error and causes no navigation.
        assertEquals("Wrong master password.", ((TextInputLayout) main.findViewById(R.id.password_input_layout)).getError().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        fill(main, R.id.edittext_password, MASTER);
        click(main, R.id.button_enter);
        assertHome(main);
    }

    @Test
    public void cloudBackupAtFirstStart_isRestoredWithItsPassword() throws Exception {
        signIn();
        String entries = "[{\"title\":\"Mail\",\"account\":\"omar\",\"password\":\"secret-1\"}]";
        // commit writes at once rather than in the background.
        prefs.edit().putString("listmap", entries).commit();
        boolean[] uploaded = {false};
        FirebaseSyncManager.getInstance().backupUserData(prefs, MASTER, new FirebaseSyncManager.BackupListener() {
            @Override public void onSuccess(long dataSize, int passwordCount) { uploaded[0] = true; }
            @Override public void onFailure(Exception e) { }
        });
        await(() -> uploaded[0]);
        // Clearing the preferences makes the device look freshly installed while the cloud vault
        // remains.
        prefs.edit().clear().commit();

        MainActivity main = start(MainActivity.class);
        // A cloud vault with no local hash brings up the offer to restore it.
        assertEquals("Backup Found", title(latest()));
        press(latest());
        fill(main, R.id.edittext_password, "wrong-pass");
        click(main, R.id.button_enter);
        TextInputLayout layout = main.findViewById(R.id.password_input_layout);
        // The restore runs asynchronously, so the test waits until the field shows its error.
        await(() -> layout.getError() != null);
        assertTrue(layout.getError().toString().startsWith("Restore failed: "));
        // A wrong password restores nothing.
        assertFalse(prefs.contains("listmap"));
        fill(main, R.id.edittext_password, MASTER);
        click(main, R.id.button_enter);
        // A correct password restores the list and stores the hash for that password; the test
        // waits for the hash.
        await(() -> prefs.contains("master_password_hash"));
        assertEquals(entries, prefs.getString("listmap", null));
        assertTrue(AccountActivity.matchesPasswordHash(MASTER, prefs.getString("master_password_hash", ""), prefs.getString("password_salt", "")));
        assertHome(main);
    }

    @Test
    public void cloudBackupAtFirstStart_startFreshCreatesANewVault() {
        signIn();
        // Only a salt is written under the vault, and that alone brings up the restore offer.
        FirebaseDatabase.getInstance().getReference("user_vaults/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/salt").setValue("c2FsdA==");
        MainActivity main = start(MainActivity.class);
        // The negative button starts fresh instead of restoring.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The screen switches to creating a vault, and entering a password asks for its
        // confirmation, as for a new user.
        assertEquals("Create Vault", ((TextView) main.findViewById(R.id.button_enter)).getText().toString());
        fill(main, R.id.edittext_password, MASTER);
        click(main, R.id.button_enter);
        assertEquals("Confirm Master Password", title(latest()));
    }

    @Test
    public void afterTheAutoLockTimeInTheBackground_theLockScreenAsksTheMasterPassword() throws Exception {
        ActivityController<CreateEditActivity> edit = unlockedEditWithAutoLockAfterOneSecond();
        // A stop and restart before the timer runs out must not lock.
        edit.pause().stop();
        edit.restart().resume();
        assertNull(shadowOf(edit.get()).getNextStartedActivity());
        edit.pause().stop();
        // Waits until more than the 1000 ms timer has passed since the stored background
        // timestamp.
        await(() -> System.currentTimeMillis() - SessionManager.getInstance().backgroundTimestamp > 1000);
        edit.restart().resume();
        // Returning after that starts LockActivity and clears the unlocked flag.
        Intent lockIntent = shadowOf(edit.get()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lockIntent.getComponent().getClassName());
        assertFalse(SessionManager.getInstance().unlocked);

        // LockActivity is built from the exact intent that the edit screen started.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, lockIntent).setup().get();
        fill(lock, R.id.edittext_password_lock, "wrong-pass");
        click(lock, R.id.button_unlock);
        assertEquals("Wrong master password.", ((TextInputLayout) lock.findViewById(R.id.password_input_layout_lock)).getError().toString());
        // A wrong password keeps the lock screen open; the right one finishes it and sets
        // unlocked.
        assertFalse(lock.isFinishing());
        fill(lock, R.id.edittext_password_lock, MASTER);
        click(lock, R.id.button_unlock);
        assertTrue(lock.isFinishing());
        assertTrue(SessionManager.getInstance().unlocked);
    }

    @Test
    public void backSoonerThanTheAutoLockTime_laterUseDoesNotLock() throws Exception {
        ActivityController<CreateEditActivity> edit = unlockedEditWithAutoLockAfterOneSecond();
        edit.pause().stop();
        // Records when the screen went to the background, because resuming resets the stored value
        // to 0.
        long away = SessionManager.getInstance().backgroundTimestamp;
        edit.restart().resume();
        assertEquals(0L, SessionManager.getInstance().backgroundTimestamp);
        // Waits past the timer, measured from that recorded moment.
        await(() -> System.currentTimeMillis() - away > 1000);
        // A pause and resume after that must still not lock, because the time away was cleared on
        // return.
        edit.pause().resume();
        assertNull(shadowOf(edit.get()).getNextStartedActivity());
        assertTrue(SessionManager.getInstance().unlocked);
    }

    /**
     * Sets up an unlocked session with a 1000 ms auto-lock. The hash is stored, MainActivity is
     * unlocked with the master password, and CreateEditActivity opens with USER_LOGGED_IN.
     */
    private ActivityController<CreateEditActivity> unlockedEditWithAutoLockAfterOneSecond() {
        signIn();
        setMasterPassword();
        // The timer is stored as a string of milliseconds.
        prefs.edit().putString("auto_lock_timer", "1000").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        fill(main.get(), R.id.edittext_password, MASTER);
        click(main.get(), R.id.button_enter);
        assertHome(main.get());
        ActivityController<CreateEditActivity> edit =
                Robolectric.buildActivity(CreateEditActivity.class, new Intent().putExtra("USER_LOGGED_IN", true)).setup();
        // MainActivity is destroyed, so from here on only the edit screen's lifecycle is driven.
        main.pause().stop().destroy();
        return edit;
    }

    @Test
    public void fingerprint_unlocksTheMasterPasswordAndLockScreens_throughBiometricPrompt() {
        signIn();
        setMasterPassword();
        prefs.edit().putBoolean("fingerprint_enabled", true).commit();
        MainActivity main = start(MainActivity.class);
        // With fingerprint enabled and a hash stored, the biometric retry button is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_biometric_retry).getVisibility());
        // The shadow reports success for the current prompt session; idle then lets the callback
        // run.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertHome(main);

        LockActivity lock = start(LockActivity.class);
        // Cleared after the screen has started, so unlocked can only become true again through the
        // prompt.
        SessionManager.getInstance().unlocked = false;
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(lock.isFinishing());
        assertTrue(SessionManager.getInstance().unlocked);
    }

    @Test
    public void blockedWhileAtHome_isSignedOutWithTheSuspensionDialog() {
        FirebaseUser user = signIn();
        // With HomeActivity open, changing the user's status to "blocked" must sign out and show
        // the suspension dialog.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("USER_LOGGED_IN", true)).setup().get();
        idle();
        FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/st").setValue("blocked");
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Account Suspended", title(latest()));
        // The neutral button opens the contact form.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog contact = latest();
        assertEquals("Contact Admin", title(contact));
        // The positive button stays disabled while the name is empty or only spaces.
        assertFalse(contact.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) contact.findViewById(R.id.edittext_name)).setText("  ");
        assertFalse(contact.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) contact.findViewById(R.id.edittext_name)).setText("Sam");
        assertTrue(contact.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Still blocked at the next status change: the dialog again, and its Logout leaves for sign-in.
        FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/st").setValue("a");
        FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/st").setValue("blocked");
        idle();
        assertEquals("Account Suspended", title(latest()));
        press(latest());
        assertStarted(home, AuthActivity.class);
    }

    @Test
    public void anUncaughtException_opensDebugActivityWithTheReport() {
        SecurityManager previous = System.getSecurityManager();
        // The default handler ends the process, so the exit is turned into an exception, as in
        // AboutDebugTest.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(Permission permission) { }
        });
        try {
            // Calls the installed default handler as the runtime would for an uncaught exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler ends the process");
        } catch (SecurityException expected) {
            // The handler exits with status 10.
            assertEquals("exit 10", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), report.getComponent().getClassName());
        // The report activity receives the exception text in its "error" extra.
        assertTrue(report.getStringExtra("error").contains("IllegalStateException: boom"));
    }

    /**
     * Creates a password account and signs out, returning the user so tests can use its uid.
     */
    private static FirebaseUser account(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, LOGIN);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseAuth.getInstance().signOut();
        return user;
    }

    /**
     * Creates the account and leaves it signed in.
     */
    private static FirebaseUser signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, LOGIN);
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Stores a salt and hash directly, skipping the create-vault dialogs.
     */
    private void setMasterPassword() {
        String salt = AccountActivity.createSalt();
        prefs.edit().putString("password_salt", salt).putString("master_password_hash", AccountActivity.derivePasswordHash(MASTER, salt)).commit();
    }

    /** Answers the Google sign-in request with the account a Google sign-in of that e-mail gives. */
    private static void googleResult(AuthActivity auth, String email) {
        // The pending Google sign-in request that the click started for a result.
        Intent request = shadowOf(auth).getNextStartedActivityForResult().intent;
        // An unsigned ID token (JWT) whose claims name the account.
        String claims = "{\"email\":\"" + email + "\"}";
        // The claims segment is Base64 URL-safe with no padding or line breaks, the form JWT
        // segments use.
        String idToken = "e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig";
        // The account carries the ID token and the e-mail.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", idToken, email, null, null, null, null, 0L, "1", new HashSet<>());
        // The result comes back as RESULT_OK, with the account under the "googleSignInAccount"
        // extra.
        shadowOf(auth).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();
    }

    private static <T extends Activity> T start(Class<T> type) {
        // Builds and resumes the activity, then idles so its asynchronous start-up work has run.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after each click so asynchronous results are in before the next check.
        idle();
    }

    private static void assertStarted(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static void assertHome(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity must open HomeActivity with USER_LOGGED_IN set to true and finish itself.
        assertTrue(next.getBooleanExtra("USER_LOGGED_IN", false));
        assertTrue(main.isFinishing());
    }

    /**
     * The same single-value read as in AccountTest: the main looper is idled so the listener fills
     * the array before it is read.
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
}
