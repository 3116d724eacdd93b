/*
 * Handles the master password for the local vault. The presence of "master_password_hash" in the
 * "data" preferences decides whether this screen creates a vault or unlocks one. A successful
 * unlock, creation or restore all end in navigateToHome, which unlocks SessionManager and opens
 * HomeActivity. Outside listener classes reach the private handlers through the public static
 * methods at the end of the class.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import app.ui.compat.StringTaskListener;

/**
 * The master password screen: creates the vault (with a confirmation dialog) on first start, or
 * unlocks it with the password or a fingerprint. On first start a cloud backup of this account is
 * offered for restore; restoring uses the password typed in the field.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The same "data" preferences file that the application reads the theme from.
     */
    private SharedPreferences prefs;
    private TextInputEditText passwordEditText;
    private TextInputLayout passwordInputLayout;
    private TextView guideText;
    private MaterialButton enterButton;
    private MaterialSwitch fingerprintSwitch;
    private View expandableContent;
    private ImageView expandIcon;
    private BiometricPrompt biometricPrompt;
    private AlertDialog progressDialog;
    /**
     * Set only by restoreFromCloud. Once it is set, Enter restores the cloud backup instead of
     * creating or unlocking a vault.
     */
    private boolean restoreMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        passwordEditText = findViewById(R.id.edittext_password);
        passwordInputLayout = findViewById(R.id.password_input_layout);
        guideText = findViewById(R.id.guide_text_password);
        enterButton = findViewById(R.id.button_enter);
        fingerprintSwitch = findViewById(R.id.switch_fingerprint);
        expandableContent = findViewById(R.id.layout_expandable_content);
        expandIcon = findViewById(R.id.icon_expand);
        View biometricButton = findViewById(R.id.button_biometric_retry);

        findViewById(R.id.button_close).setOnClickListener(new MainButtonClickListener(this, 0));
        enterButton.setOnClickListener(new MainButtonClickListener(this, 1));
        findViewById(R.id.layout_fingerprint_header).setOnClickListener(new MainButtonClickListener(this, 2));
        biometricButton.setOnClickListener(new MainButtonClickListener(this, 3));
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes it back nor shows a toast.
        fingerprintSwitch.setChecked(prefs.getBoolean("fingerprint_enabled", false));
        fingerprintSwitch.setOnCheckedChangeListener(new ToggleListener(this, 2));
        biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new MainBiometricCallback(this));

        // An empty or missing hash means no vault has been created on this device yet.
        boolean vaultExists = !prefs.getString("master_password_hash", "").isEmpty();
        guideText.setText(vaultExists ? R.string.guide_enter_password : R.string.guide_create_password);
        enterButton.setText(vaultExists ? R.string.button_unlock : R.string.button_create_vault);
        // The retry button and the automatic prompt appear only for an existing vault with
        // fingerprint turned on. A new vault instead looks for a cloud backup.
        biometricButton.setVisibility(vaultExists && fingerprintSwitch.isChecked() ? View.VISIBLE : View.GONE);
        if (vaultExists && fingerprintSwitch.isChecked()) {
            showBiometricPrompt();
        } else if (!vaultExists) {
            checkForCloudBackup();
        }
    }

    /**
     * Does nothing without a signed-in Firebase user. Otherwise it reads user_vaults/<uid> once
     * and gives the result to StringTaskListener.
     */
    private void checkForCloudBackup() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            FirebaseDatabase.getInstance().getReference("user_vaults").child(user.getUid())
                    .addListenerForSingleValueEvent(new StringTaskListener(this, 0));
        }
    }

    private void showRestoreBackupDialog() {
        // Not cancelable, so the user must choose: Restore sets restoreMode, and Start Fresh
        // leaves the normal create path in place.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Backup Found")
                .setMessage("A cloud backup of your vault was found. Restore it with the master password it was made with, or start fresh with a new vault.")
                .setCancelable(false)
                .setPositiveButton("Restore", new MainDialogClickListener(this, 0))
                .setNegativeButton("Start Fresh", new MainDialogClickListener(this, 1))
                .show();
    }

    /**
     * Changes only the labels and the flag; the restore itself runs when Enter is next tapped,
     * with the password typed then.
     */
    private void restoreFromCloud(DialogInterface dialog, int which) {
        restoreMode = true;
        guideText.setText("Enter the master password of your backup to restore it.");
        enterButton.setText("Restore");
    }

    private void startFresh(DialogInterface dialog, int which) {
        passwordEditText.requestFocus();
    }

    private void onEnterClick(View view) {
        // Unlike the auth screen, the password is not trimmed, so spaces count as part of it.
        String password = passwordEditText.getText() != null ? passwordEditText.getText().toString() : "";
        passwordInputLayout.setError(null);
        // Checks run in this order: empty, restore mode, existing vault, minimum length,
        // confirmation. Restore mode therefore takes priority even if a local hash exists.
        if (password.isEmpty()) {
            passwordInputLayout.setError(getString(R.string.error_password_required));
        } else if (restoreMode) {
            // Kept in a field so invokeDismissProgressDialog can close it once the restore
            // listener reports back.
            progressDialog = new MaterialAlertDialogBuilder(this).setMessage("Restoring your data...").setCancelable(false).show();
            FirebaseSyncManager.getInstance().restoreUserData(prefs, password, new MainRestoreListener(this, password));
        } else if (!prefs.getString("master_password_hash", "").isEmpty()) {
            // The typed password is checked against the stored hash using the stored salt.
            if (AccountActivity.matchesPasswordHash(password, prefs.getString("master_password_hash", ""), prefs.getString("password_salt", ""))) {
                navigateToHome();
            } else {
                passwordInputLayout.setError(getString(R.string.error_wrong_password));
            }
        } else if (password.length() < 4) {
            passwordInputLayout.setError(getString(R.string.error_password_min_length));
        } else {
            // The fingerprint choice is captured now and passed through the dialog to
            // confirmPassword.
            showConfirmDialog(fingerprintSwitch.isChecked());
        }
    }

    private void showConfirmDialog(boolean fingerprintEnabled) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_confirm, null);
        TextInputLayout confirmLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
        TextInputEditText confirmEditText = dialogView.findViewById(R.id.edittext_password_confirm);
        confirmLayout.setHint(R.string.dialog_hint_confirm_new_password);
        // The positive button gets a null listener here and a real one once the dialog is shown,
        // because AlertDialog buttons exist only after show. The replacement listener does not
        // dismiss on its own, so a mismatch keeps the dialog open.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Confirm Master Password")
                .setView(dialogView)
                .setPositiveButton(R.string.button_confirm, null)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
        dialog.setOnShowListener(new MainDialogShowListener(confirmEditText, confirmLayout, this, dialog, fingerprintEnabled));
        dialog.show();
    }

    private void setupConfirmDialog(AlertDialog dialog, TextInputEditText confirmEditText, boolean fingerprintEnabled, TextInputLayout confirmLayout) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new MainClickListener(confirmEditText, confirmLayout, this, dialog, fingerprintEnabled));
    }

    /**
     * A matching confirmation stores the PBKDF2 hash and salt, the fingerprint choice and the
     * master key, then opens the home screen.
     */
    private void confirmPassword(TextInputEditText confirmEditText, boolean fingerprintEnabled, AlertDialog dialog, TextInputLayout confirmLayout) {
        // Read again from the main field at confirm time, so an edit made while the dialog is open
        // is what gets compared.
        String password = passwordEditText.getText().toString();
        if (confirmEditText.getText() == null || !password.equals(confirmEditText.getText().toString())) {
            confirmLayout.setError(getString(R.string.error_passwords_no_match));
            return;
        }
        dialog.dismiss();
        String salt = AccountActivity.createSalt();
        prefs.edit()
                .putString("master_password_hash", AccountActivity.derivePasswordHash(password, salt))
                .putString("password_salt", salt)
                .putBoolean("fingerprint_enabled", fingerprintEnabled)
                .apply();
        // Written in a separate edit after the hash. Both use apply, so both are in memory before
        // HomeActivity starts.
        saveMasterPassword(password);
        Toast.makeText(this, R.string.toast_vault_created, Toast.LENGTH_SHORT).show();
        navigateToHome();
    }

    /**
     * Stored as Base64 of the password's bytes, the form CreateEditActivity and SyncSuccessListener
     * read and write under "master_key_b64".
     */
    private void saveMasterPassword(String password) {
        // getBytes uses the platform's default charset, and Base64.DEFAULT ends the encoded text
        // with a line break.
        prefs.edit().putString(FirebaseSyncManager.KEY_MASTER_PASSWORD_ENCODED, Base64.encodeToString(password.getBytes(), Base64.DEFAULT)).apply();
    }

    private void navigateToHome() {
        // The session is unlocked before HomeActivity starts, and finish removes this screen so
        // Back does not return to it.
        SessionManager.getInstance().unlock();
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_IS_LOGGED_IN, true);
        startActivity(intent);
        finish();
    }

    private void toggleFingerprintSettings(View view) {
        // Opens the section when it is hidden and closes it when it is open; the arrow turns 180
        // degrees while it is open.
        boolean expand = expandableContent.getVisibility() != View.VISIBLE;
        expandableContent.setVisibility(expand ? View.VISIBLE : View.GONE);
        expandIcon.setRotation(expand ? 180f : 0f);
    }

    private void onFingerprintSwitchChanged(CompoundButton button, boolean isChecked) {
        // Saved at once, even before a vault exists; confirmPassword later writes the value chosen
        // at that time.
        prefs.edit().putBoolean("fingerprint_enabled", isChecked).apply();
        Toast.makeText(this, isChecked ? R.string.toast_fingerprint_enabled : R.string.toast_fingerprint_disabled, Toast.LENGTH_SHORT).show();
    }

    private void showBiometricPrompt() {
        // A negative button text is required by BiometricPrompt when device credentials are not
        // allowed as a fallback.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_prompt_title))
                .setSubtitle(getString(R.string.biometric_prompt_subtitle))
                .setNegativeButtonText(getString(R.string.biometric_prompt_negative_button))
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Static accessors and forwarders that give outside listener classes access to private state
     * and handlers.
     */
    public static SharedPreferences getPrefs(MainActivity activity) {
        return activity.prefs;
    }

    public static TextInputLayout getPasswordInputLayout(MainActivity activity) {
        return activity.passwordInputLayout;
    }

    public static void invokeDismissProgressDialog(MainActivity activity) {
        // The progress dialog exists only after a restore has started, so it may still be null.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }

    public static void invokeSaveMasterPassword(MainActivity activity, String password) {
        activity.saveMasterPassword(password);
    }

    public static void invokeNavigateToHome(MainActivity activity) {
        activity.navigateToHome();
    }

    public static void invokeShowRestoreBackupDialog(MainActivity activity) {
        activity.showRestoreBackupDialog();
    }

    public static void invokeRestoreFromCloud(MainActivity activity, DialogInterface dialog, int which) {
        activity.restoreFromCloud(dialog, which);
    }

    public static void invokeStartFresh(MainActivity activity, DialogInterface dialog, int which) {
        activity.startFresh(dialog, which);
    }

    public static void invokeCloseClick(MainActivity activity, View view) {
        // The close button just finishes the activity, without saving anything or signing out.
        activity.finish();
    }

    public static void invokeEnterClick(MainActivity activity, View view) {
        activity.onEnterClick(view);
    }

    public static void invokeToggleFingerprintClick(MainActivity activity, View view) {
        activity.toggleFingerprintSettings(view);
    }

    public static void invokeBiometricLoginClick(MainActivity activity, View view) {
        activity.showBiometricPrompt();
    }

    public static void invokeConfirmPasswordClick(MainActivity activity, TextInputEditText confirmEditText, boolean fingerprintEnabled, AlertDialog dialog, TextInputLayout confirmLayout, View view) {
        activity.confirmPassword(confirmEditText, fingerprintEnabled, dialog, confirmLayout);
    }

    public static void invokeSetupConfirmDialog(MainActivity activity, AlertDialog dialog, TextInputEditText confirmEditText, boolean fingerprintEnabled, TextInputLayout confirmLayout, DialogInterface dialogInterface) {
        activity.setupConfirmDialog(dialog, confirmEditText, fingerprintEnabled, confirmLayout);
    }

    public static void invokeFingerprintSwitchChanged(MainActivity activity, CompoundButton button, boolean isChecked) {
        activity.onFingerprintSwitchChanged(button, isChecked);
    }
}
