/*
 * Only the success callback is overridden. Errors and failed attempts fall through to the empty
 * default methods of BiometricPrompt.AuthenticationCallback, so they leave the screen as it is.
 */
package com.garvira.password.saver.pro;

import androidx.biometric.BiometricPrompt;

/**
 * A successful biometric login runs MainActivity's navigation to home.
 */
public final class MainBiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;

    public MainBiometricCallback(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        MainActivity.invokeNavigateToHome(activity);
    }
}
