/*
 * Signs the user in with Firebase Authentication, by e-mail and password or by a Google account,
 * and creates the account's node under "users" on first sign-in. Each path ends in an asynchronous
 * Task. Its result comes back into a private handler, which either shows a toast with the Task's
 * exception message or goes on to checkUserStatus, the single gate to MainActivity. The outside
 * listener and dialog classes reach those private handlers through the public static methods at
 * the end of the class, so a handler that is renamed or has its parameters changed must keep its
 * static entry point in step.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import holder.AuthContextHolder;

/**
 * The account screen (AuthMode LOGIN or REGISTER): e-mail sign-in and registration, Google
 * sign-in, password reset and account linking. A signed-in user whose node under "users" says
 * "blocked" gets the suspension dialog; any other user goes on to MainActivity.
 */
public class AuthActivity extends AppCompatActivity {

    /**
     * Created in onCreate. Later code reads getCurrentUser from it after each successful Task, so
     * every handler assumes it is set.
     */
    private FirebaseAuth mAuth;
    private GoogleSignInClient googleSignInClient;
    private ActivityResultLauncher<Intent> googleSignInLauncher;
    /**
     * Starts in LOGIN and is flipped only by toggleMode. onActionClick and updateModeViews both
     * branch on it.
     */
    private AuthMode authMode = AuthMode.LOGIN;

    private TextView headerText;
    private TextView togglePrompt;
    private TextView toggleAction;
    private TextView forgotPassword;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText nameEditText;
    private TextInputEditText emailEditText;
    private TextInputEditText passwordEditText;
    private MaterialCheckBox privacyCheckBox;
    private MaterialButton actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        mAuth = FirebaseAuth.getInstance();

        headerText = findViewById(R.id.tv_header);
        togglePrompt = findViewById(R.id.tv_toggle_prompt);
        toggleAction = findViewById(R.id.tv_toggle_action);
        forgotPassword = findViewById(R.id.tv_forgot_password);
        nameLayout = findViewById(R.id.til_name);
        emailLayout = findViewById(R.id.til_email);
        passwordLayout = findViewById(R.id.til_password);
        nameEditText = findViewById(R.id.et_name);
        emailEditText = findViewById(R.id.et_email);
        passwordEditText = findViewById(R.id.et_password);
        privacyCheckBox = findViewById(R.id.checkbox_privacy);
        actionButton = findViewById(R.id.btn_action);

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, options);
        // AndroidX requires result launchers to be registered before the activity reaches STARTED,
        // which is why this happens in onCreate and not in signInWithGoogle.
        googleSignInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onGoogleSignInActivityResult);

        // Each listener gets this activity and a kind number that tells it which handler to run;
        // the handlers are private and are reached through the static methods at the end of the
        // class.
        actionButton.setOnClickListener(new AuthClickListener(this, 0));
        findViewById(R.id.btn_google_sign_in).setOnClickListener(new AuthClickListener(this, 1));
        forgotPassword.setOnClickListener(new AuthClickListener(this, 2));
        toggleAction.setOnClickListener(new AuthClickListener(this, 3));
        privacyCheckBox.setOnCheckedChangeListener(new ToggleListener(this, 1));

        SpannableString privacyText = new SpannableString(getString(R.string.main_checkbox_privacy));
        String linkText = getString(R.string.privacy_policy_title);
        int linkStart = privacyText.toString().indexOf(linkText);
        privacyText.setSpan(new ClickableLinkSpan(this), linkStart, linkStart + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyCheckBox.setText(privacyText);
        // A ClickableSpan gets taps only when the TextView has a LinkMovementMethod; without this
        // line the policy title would be plain text and a tap would just toggle the box.
        privacyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        // Brings the views in line with the starting mode (LOGIN), because the layout's own
        // visibility is not relied on.
        updateModeViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to this screen. A user who is still signed in goes straight
        // to MainActivity without the user node being read here.
        if (mAuth.getCurrentUser() != null) {
            navigateToMain();
        }
    }

    /**
     * A null Editable counts as empty, and the text is trimmed, so "  " is treated as empty and "
     * pass1 " is sent as "pass1".
     */
    private static String textOf(TextInputEditText editText) {
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    /**
     * Flips between the two modes; the entered text is kept, and only labels and visibility
     * change.
     */
    private void toggleMode(View view) {
        authMode = authMode == AuthMode.LOGIN ? AuthMode.REGISTER : AuthMode.LOGIN;
        updateModeViews();
    }

    /**
     * REGISTER shows the name field and the privacy checkbox and hides "forgot password"; LOGIN
     * does the opposite. Header, button and toggle texts switch with them.
     */
    private void updateModeViews() {
        boolean register = authMode == AuthMode.REGISTER;
        headerText.setText(register ? "Create Account" : "Welcome Back");
        actionButton.setText(register ? "Register" : "Login");
        togglePrompt.setText(register ? "Already have an account?" : "Don't have an account?");
        toggleAction.setText(register ? "Login" : "Register");
        nameLayout.setVisibility(register ? View.VISIBLE : View.GONE);
        privacyCheckBox.setVisibility(register ? View.VISIBLE : View.GONE);
        forgotPassword.setVisibility(register ? View.GONE : View.VISIBLE);
    }

    private void onActionClick(View view) {
        String email = textOf(emailEditText);
        String password = textOf(passwordEditText);
        // Both errors are set, or cleared, before the early return, so an empty e-mail and an
        // empty password are flagged together in one tap.
        emailLayout.setError(email.isEmpty() ? "Email is required." : null);
        passwordLayout.setError(password.isEmpty() ? getString(R.string.error_password_required) : null);
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }
        // Login needs only e-mail and password; the name and privacy checks below apply to
        // REGISTER alone.
        if (authMode == AuthMode.LOGIN) {
            mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new AuthCompleteListener(this, 1));
            return;
        }
        String name = textOf(nameEditText);
        nameLayout.setError(name.isEmpty() ? getString(R.string.error_name_required) : null);
        if (name.isEmpty()) {
            return;
        }
        // The checkbox is checked after the name, so an empty name is reported first and the
        // privacy toast appears only once the name is filled in.
        if (!privacyCheckBox.isChecked()) {
            Toast.makeText(this, R.string.toast_agree_privacy_policy, Toast.LENGTH_SHORT).show();
            return;
        }
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new AuthTaskListener(this, name, 0));
    }

    /**
     * The exception message is appended to the prefix, for example "Login failed: " followed by
     * the reason; with no exception only the prefix is shown.
     */
    private void showFailure(String message, Task task) {
        String reason = task.getException() != null ? task.getException().getMessage() : "";
        Toast.makeText(this, message + reason, Toast.LENGTH_LONG).show();
    }

    /**
     * Success does not open MainActivity directly; checkUserStatus first reads the user node so a
     * blocked account is stopped.
     */
    private void onLoginUserResult(Task task) {
        if (task.isSuccessful()) {
            checkUserStatus(mAuth.getCurrentUser());
        } else {
            showFailure("Login failed: ", task);
        }
    }

    /**
     * A new e-mail account is already signed in when the Task succeeds, so getCurrentUser returns
     * it.
     */
    private void onRegisterUserResult(String name, Task task) {
        if (!task.isSuccessful()) {
            showFailure("Registration failed: ", task);
            return;
        }
        FirebaseUser user = mAuth.getCurrentUser();
        // The profile update is not awaited. saveNewUser takes the typed name as an argument
        // instead of reading the profile's display name, so it does not depend on the update
        // having finished.
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        saveNewUser(user, name);
    }

    /**
     * Writes the user node; AuthCompleteListener opens MainActivity once it is saved.
     */
    private void saveNewUser(FirebaseUser user, String name) {
        // New node fields: "dn" holds the name, "em" the e-mail, and "st" starts as "a", the same
        // value checkUserStatus writes for a user who is not blocked; "pc" and "bs" start at 0.
        Map<String, Object> userData = new HashMap<>();
        userData.put("dn", name);
        userData.put("em", user.getEmail());
        userData.put("st", "a");
        userData.put("pc", 0);
        userData.put("bs", 0);
        // The activity is carried in an AuthContextHolder for the completion listener, which runs
        // after setValue finishes.
        AuthContextHolder holder = new AuthContextHolder();
        holder.activity = this;
        FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).setValue(userData)
                .addOnCompleteListener(new AuthCompleteListener(holder, 2));
    }

    /**
     * Reads the user node once: a missing node is saved as a new user, "blocked" shows the
     * suspension dialog, and any other status goes on to MainActivity.
     */
    private void checkUserStatus(FirebaseUser user) {
        // Reads users/<uid> once rather than listening for changes, so a later change of "st" does
        // not affect this screen.
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // No node yet, for example on a first Google sign-in: it is created from the
                // account's display name and e-mail, and the user goes on as a new user.
                if (!snapshot.exists()) {
                    saveNewUser(user, user.getDisplayName());
                } else if ("blocked".equals(snapshot.child("st").getValue(String.class))) {
                    showSuspendedDialog();
                } else {
                    // Any status other than "blocked", including a missing "st", is rewritten to
                    // "a". The write is not awaited before leaving the screen.
                    userRef.child("st").setValue("a");
                    navigateToMain();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read shows only the database error; the user stays signed in and
                // remains on this screen.
                Toast.makeText(AuthActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSuspendedDialog() {
        // Not cancelable, so Logout is the only way to close it. That leaves the user signed out
        // on this screen instead of going on to MainActivity.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Account Suspended")
                .setMessage("Your account has been suspended by an administrator. Please contact the admin to inquire about the reason for your suspension.")
                .setCancelable(false)
                .setPositiveButton("Logout", new DialogClickListener(this, 0))
                .show();
    }

    private void suspendedLogout(DialogInterface dialog, int which) {
        mAuth.signOut();
    }

    private void navigateToMain() {
        // finish removes the auth screen, so Back from MainActivity does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void signInWithGoogle(View view) {
        googleSignInLauncher.launch(googleSignInClient.getSignInIntent());
    }

    private void onGoogleSignInActivityResult(ActivityResult result) {
        try {
            // getResult throws ApiException when the picker was cancelled or failed, which leads
            // to the toast below instead of a Firebase sign-in.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result.getData()).getResult(ApiException.class);
            // The second argument is the access token, which is not needed when an ID token is
            // given.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            mAuth.signInWithCredential(credential).addOnCompleteListener(new AuthCompleteListener(this, 0));
        } catch (ApiException e) {
            Toast.makeText(this, "Google sign-in failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An e-mail account that already holds the Google address is linked after its password is
     * given.
     */
    private void onGoogleSignInResult(Task task) {
        if (task.isSuccessful()) {
            checkUserStatus(mAuth.getCurrentUser());
        } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
            // The collision gives both the e-mail that already has an account and the Google
            // credential to attach to it once the user proves the password.
            FirebaseAuthUserCollisionException collision = (FirebaseAuthUserCollisionException) task.getException();
            showLinkAccountDialog(collision.getEmail(), collision.getUpdatedCredential());
        } else {
            showFailure("Google sign-in failed: ", task);
        }
    }

    private void showLinkAccountDialog(String email, AuthCredential credential) {
        // Reuses the password-confirm layout, whose single field holds the existing account's
        // password.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        TextInputEditText passwordInput = dialogView.findViewById(R.id.edittext_password_confirm);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Link Accounts")
                .setMessage("An account with " + email + " already exists. Enter its password to link Google sign-in to it.")
                .setView(dialogView)
                .setPositiveButton("Link", new DialogClickHandler(this, passwordInput, email, credential))
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Signs in to the existing e-mail account first; linkCredentialResult then links the Google
     * credential to that account. An empty password stops here with a toast.
     */
    private void linkAccountDialogResult(TextInputEditText passwordInput, String email, AuthCredential credential) {
        String password = textOf(passwordInput);
        if (password.isEmpty()) {
            Toast.makeText(this, R.string.error_password_required, Toast.LENGTH_SHORT).show();
            return;
        }
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new AuthTaskCallbacks(1, this, credential));
    }

    private void linkCredentialResult(AuthCredential credential, Task task) {
        if (!task.isSuccessful()) {
            showFailure("Login failed: ", task);
            return;
        }
        // After the e-mail sign-in succeeds, the current user is the existing account, so the
        // Google credential is linked to it and not to a new user.
        FirebaseUser user = mAuth.getCurrentUser();
        user.linkWithCredential(credential).addOnCompleteListener(new AuthTaskCallbacks(0, this, user));
    }

    private void linkWithPasswordResult(FirebaseUser user, Task task) {
        if (task.isSuccessful()) {
            Toast.makeText(this, "Google sign-in is now linked to your account.", Toast.LENGTH_SHORT).show();
            // Even after linking, the user node is checked, so a blocked account is still stopped.
            checkUserStatus(user);
        } else {
            showFailure("Could not link the accounts: ", task);
        }
    }

    private void showForgotPasswordDialog(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_forgot_password, null);
        TextInputEditText emailInput = dialogView.findViewById(R.id.et_dialog_email);
        // Pre-fills the dialog with whatever is in the login e-mail field, so the user need not
        // type it twice.
        emailInput.setText(emailEditText.getText());
        new MaterialAlertDialogBuilder(this)
                .setTitle("Reset Password")
                .setView(dialogView)
                .setPositiveButton("Send", new DialogClickDispatcher(3, this, emailInput))
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void sendResetFromDialog(TextInputEditText emailInput) {
        String email = textOf(emailInput);
        if (email.isEmpty()) {
            Toast.makeText(this, "Email is required.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The e-mail is passed along so the success toast can name the address the link was sent
        // to.
        mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new AuthTaskListener(this, email, 1));
    }

    private void onPasswordResetResult(String email, Task task) {
        if (task.isSuccessful()) {
            Toast.makeText(this, "A password reset link was sent to " + email, Toast.LENGTH_LONG).show();
        } else {
            showFailure("Could not send the reset e-mail: ", task);
        }
    }

    private void showPrivacyPolicyDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy_full_text)
                .setPositiveButton(R.string.dialog_button_agree, (dialog, which) -> privacyCheckBox.setChecked(true))
                .setNegativeButton(R.string.dialog_button_disagree, (dialog, which) -> privacyCheckBox.setChecked(false))
                .show();
    }

    private void onPrivacyCheckedChanged(CompoundButton button, boolean isChecked) {
        Toast.makeText(this, isChecked ? R.string.toast_thank_you_agree : R.string.toast_must_agree_policy, Toast.LENGTH_SHORT).show();
    }

    /**
     * The static methods below take the activity explicitly and forward to its private members.
     * The call methods drop the dialog and which arguments they receive.
     */
    public static FirebaseAuth getFirebaseAuth(AuthActivity activity) {
        return activity.mAuth;
    }

    public static void invokeOnActionClick(AuthActivity activity, View view) {
        activity.onActionClick(view);
    }

    public static void invokeSignInWithGoogle(AuthActivity activity, View view) {
        activity.signInWithGoogle(view);
    }

    public static void invokeShowForgotPasswordDialog(AuthActivity activity, View view) {
        activity.showForgotPasswordDialog(view);
    }

    public static void invokeToggleMode(AuthActivity activity, View view) {
        activity.toggleMode(view);
    }

    public static void invokeGoogleSignInResult(AuthActivity activity, Task task) {
        activity.onGoogleSignInResult(task);
    }

    public static void invokeLoginUserResult(AuthActivity activity, Task task) {
        activity.onLoginUserResult(task);
    }

    public static void invokeRegisterUserResult(AuthActivity activity, String name, Task task) {
        activity.onRegisterUserResult(name, task);
    }

    public static void invokePasswordResetResult(AuthActivity activity, String email, Task task) {
        activity.onPasswordResetResult(email, task);
    }

    public static void invokeLinkWithPasswordResult(AuthActivity activity, FirebaseUser user, Task task) {
        activity.linkWithPasswordResult(user, task);
    }

    public static void invokeLinkCredentialResult(AuthActivity activity, AuthCredential credential, Task task) {
        activity.linkCredentialResult(credential, task);
    }

    public static void callLinkAccountDialogResult(AuthActivity activity, TextInputEditText passwordInput, String email, AuthCredential credential, DialogInterface dialog, int which) {
        activity.linkAccountDialogResult(passwordInput, email, credential);
    }

    public static void callSendResetFromDialog(AuthActivity activity, TextInputEditText emailInput, DialogInterface dialog, int which) {
        activity.sendResetFromDialog(emailInput);
    }

    public static void invokeNavigateToMain(AuthActivity activity) {
        activity.navigateToMain();
    }

    public static void invokeShowPrivacyPolicyDialog(AuthActivity activity) {
        activity.showPrivacyPolicyDialog();
    }

    public static void invokeSuspendedLogout(AuthActivity activity, DialogInterface dialog, int which) {
        activity.suspendedLogout(dialog, which);
    }

    public static void callCheckedChanged(AuthActivity activity, CompoundButton button, boolean isChecked) {
        activity.onPrivacyCheckedChanged(button, isChecked);
    }
}
