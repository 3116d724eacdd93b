package com.garvira.password.saver.pro;

import androidx.biometric.BiometricPrompt;

/**
 * A successful biometric login runs MainActivity's navigation to home.
 */
public final class MainRefreshCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;

    public MainRefreshCallback(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        MainActivity.invokeNavigateToHome(activity);
    }
}
