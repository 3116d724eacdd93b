package com.garvira.password.saver.pro;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.Executor;

public class LockActivity extends g.m_2 {

    private Executor executor;
    private r.r_2 biometricPrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b.o_2.a(this);
        setContentView(R.layout.activity_lock);
        com.bumptech.glide.d_2.K(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Apply window insets as padding: the status bar inset (type mask 1) on
        // top of the app bar, the bottom inset of type mask 527 below the content.
        R.L_2.j(getWindow().getDecorView(), (v, insets) -> insets);
        R.L_2.j((AppBarLayout) findViewById(R.id.app_bar_layout), (v, insets) -> {
            int top = insets.a.f(1).b;
            // This replaces every padding side, so left, right and bottom become 0 here.
            v.setPadding(0, top, 0, 0);
            return insets;
        });
        R.L_2.j((NestedScrollView) findViewById(R.id.nested_scroll_view), (v, insets) -> {
            int bottom = insets.a.f(527).d;
            // Only the bottom is changed; the view's own left, right and top padding are kept.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
            return insets;
        });
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));

        TextInputEditText passwordEditText = findViewById(R.id.edittext_password_lock);
        TextInputLayout passwordInputLayout = findViewById(R.id.password_input_layout_lock);
        MaterialButton unlockButton = findViewById(R.id.button_unlock);
        ImageButton fingerprintButton = findViewById(R.id.button_fingerprint);
        SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);

        // If the layout lacks any of these views, the screen closes instead of failing on a null
        // reference later.
        if (passwordEditText == null || passwordInputLayout == null || unlockButton == null || fingerprintButton == null) {
            finish();
            return;
        }

        // The stored preferences are read on each click, not once at creation.
        unlockButton.setOnClickListener(v -> verifyPassword(passwordEditText, sharedPreferences, passwordInputLayout));

        executor = G.e_2.getMainExecutor(this);

        // The prompt is built even when fingerprint unlock is off, so biometricPrompt is never
        // null after this point.
        biometricPrompt = new r.r_2(this, executor, new LockBiometricCallback(this, passwordInputLayout));

        if (sharedPreferences.getBoolean("fingerprint_enabled", false)) {
            fingerprintButton.setVisibility(View.VISIBLE);
            // When fingerprint unlock is enabled, the prompt opens as soon as the screen is
            // created. The button only reopens it.
            showBiometricPrompt();
            fingerprintButton.setOnClickListener(v -> showBiometricPrompt());
        } else {
            fingerprintButton.setVisibility(View.GONE);
        }

        getOnBackPressedDispatcher().a(this, new LockBackCallback(true));
    }

    private void verifyPassword(TextInputEditText passwordEditText, SharedPreferences sharedPreferences, TextInputLayout passwordInputLayout) {
        // A null text is treated as an empty entry, which the empty check below rejects.
        String enteredPassword = passwordEditText.getText() != null ? passwordEditText.getText().toString() : "";
        String storedHash = sharedPreferences.getString("master_password_hash", "");
        String storedSalt = sharedPreferences.getString("password_salt", "");

        if (enteredPassword.isEmpty()) {
            passwordInputLayout.setError(getString(R.string.lock_error_empty_password));
            return;
        }

        // Without both a stored hash and a salt there is nothing to check against, so verification
        // is not attempted.
        if (storedHash.isEmpty() || storedSalt.isEmpty()) {
             passwordInputLayout.setError(getString(R.string.lock_error_no_credentials));
            return;
        }

        // Any exception from verification shows a general error. The session stays locked and the
        // screen stays open.
        try {
            if (androidx.work.B_2.O(enteredPassword, storedHash, storedSalt)) {
                // The session is unlocked before finish(), so the screen underneath sees it
                // already unlocked.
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
        r.q promptBuilder = new r.q();
        promptBuilder.a = getString(R.string.lock_biometric_title);
        promptBuilder.b = getString(R.string.lock_biometric_subtitle);
        promptBuilder.c = getString(R.string.lock_biometric_negative_button);
        r.q promptInfo = promptBuilder.a();
        biometricPrompt.a(promptInfo);
    }
}
