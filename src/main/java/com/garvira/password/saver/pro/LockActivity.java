/*
 * Holds the user at a lock screen until the master password or, when enabled, a biometric check
 * succeeds. onCreate wires the views, a click listener that reaches verifyPassword through the
 * static onUnlockClicked, and a BiometricPrompt whose callback runs on the main executor. A
 * password match unlocks SessionManager and then finishes the activity. A back-press callback is
 * also registered with the dispatcher.
 */
package com.garvira.password.saver.pro;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.Executor;

public class LockActivity extends AppCompatActivity {

    /**
     * The main-thread executor makes the biometric callback run on the UI thread, where it can
     * update the input layout.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_lock);
        // Content draws behind the transparent system bars, so the inset listeners below must
        // supply the padding themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Apply window insets as padding: the status bar inset on
        // top of the app bar, the bottom inset of the system bars and the keyboard below the content.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> insets);
        ViewCompat.setOnApplyWindowInsetsListener((AppBarLayout) findViewById(R.id.app_bar_layout), (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });
        ViewCompat.setOnApplyWindowInsetsListener((NestedScrollView) findViewById(R.id.nested_scroll_view), (v, insets) -> {
            // Combining the system bar and keyboard types takes the larger bottom inset, so while
            // the keyboard is open the scroll view is padded by the keyboard's height and the
            // password field stays reachable.
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()).bottom;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
            return insets;
        });
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));

        TextInputEditText passwordEditText = findViewById(R.id.edittext_password_lock);
        TextInputLayout passwordInputLayout = findViewById(R.id.password_input_layout_lock);
        MaterialButton unlockButton = findViewById(R.id.button_unlock);
        ImageButton fingerprintButton = findViewById(R.id.button_fingerprint);
        SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);

        // If the layout lacks any of these views, the activity closes rather than fail later with
        // null references.
        if (passwordEditText == null || passwordInputLayout == null || unlockButton == null || fingerprintButton == null) {
            finish();
            return;
        }

        unlockButton.setOnClickListener(new ConfirmClickListener(this, passwordEditText, sharedPreferences, passwordInputLayout));

        executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(this, executor, new LockStateCallback(this, passwordInputLayout));

        // Biometric unlock is opt-in: with the flag set, the prompt opens at once and the button
        // can reopen it after a dismissal.
        if (sharedPreferences.getBoolean("fingerprint_enabled", false)) {
            fingerprintButton.setVisibility(View.VISIBLE);
            showBiometricPrompt();
            fingerprintButton.setOnClickListener(v -> showBiometricPrompt());
        } else {
            fingerprintButton.setVisibility(View.GONE);
        }

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(true));
    }

    /**
     * Entry point for the unlock button's listener, which holds no reference to the private
     * method; it only forwards to verifyPassword.
     */
    public static void onUnlockClicked(LockActivity activity, TextInputEditText passwordEditText, SharedPreferences sharedPreferences, TextInputLayout passwordInputLayout, View view) {
        activity.verifyPassword(passwordEditText, sharedPreferences, passwordInputLayout);
    }

    private void verifyPassword(TextInputEditText passwordEditText, SharedPreferences sharedPreferences, TextInputLayout passwordInputLayout) {
        // getText can return null, so it falls back to an empty string, which the next check
        // reports as an empty password.
        String enteredPassword = passwordEditText.getText() != null ? passwordEditText.getText().toString() : "";
        String storedHash = sharedPreferences.getString("master_password_hash", "");
        String storedSalt = sharedPreferences.getString("password_salt", "");

        if (enteredPassword.isEmpty()) {
            passwordInputLayout.setError(getString(R.string.lock_error_empty_password));
            return;
        }

        // Both the hash and the salt must be stored; if either is missing, no comparison is tried.
        if (storedHash.isEmpty() || storedSalt.isEmpty()) {
             passwordInputLayout.setError(getString(R.string.lock_error_no_credentials));
            return;
        }

        // Any exception from the hash comparison becomes a field error instead of a crash, and the
        // session stays locked.
        try {
            if (AccountActivity.matchesPasswordHash(enteredPassword, storedHash, storedSalt)) {
                // The unlock runs before finish, so the session is already unlocked when this
                // activity closes.
                SessionManager.getInstance().unlock();
                finish();
            } else {
                passwordInputLayout.setError(getString(R.string.lock_error_wrong_password));
            }
        } catch (Exception e) {
            passwordInputLayout.setError(getString(R.string.lock_error_verification_failed));
        }
    }

    private void showBiometricPrompt() {
        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptBuilder.setTitle(getString(R.string.lock_biometric_title));
        promptBuilder.setSubtitle(getString(R.string.lock_biometric_subtitle));
        // BiometricPrompt's builder throws when no negative button text is set and device
        // credentials are not allowed, so this call is required.
        promptBuilder.setNegativeButtonText(getString(R.string.lock_biometric_negative_button));
        BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();
        biometricPrompt.authenticate(promptInfo);
    }
}
