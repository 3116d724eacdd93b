/*
 * Handles biometric results for LockActivity. On success it marks the shared session unlocked
 * before closing the lock screen. On an error it shows the prompt's message on the field's layout.
 * Rejected attempts are not overridden, so they keep the base class behavior.
 */
package com.garvira.password.saver.pro;

import androidx.biometric.BiometricPrompt;

import com.google.android.material.textfield.TextInputLayout;

public final class LockStateCallback extends BiometricPrompt.AuthenticationCallback {

    public final LockActivity activity;
    public final TextInputLayout layout;

    public LockStateCallback(LockActivity lockActivity, TextInputLayout textInputLayout) {
        this.activity = lockActivity;
        this.layout = textInputLayout;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        SessionManager.getInstance().unlock();
        activity.finish();
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence sequence) {
        layout.setError(sequence);
    }
}
