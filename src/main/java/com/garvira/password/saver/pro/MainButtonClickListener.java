/*
 * Shared click handler for MainActivity's buttons: the action code picks close (0), enter (1),
 * fingerprint toggle (2) or, for any other code, biometric login, and each handler receives the
 * clicked view.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class MainButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public MainButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {

        switch (action) {
            case 0 -> MainActivity.invokeCloseClick(activity, view);
            case 1 -> MainActivity.invokeEnterClick(activity, view);
            case 2 -> MainActivity.invokeToggleFingerprintClick(activity, view);
            default -> MainActivity.invokeBiometricLoginClick(activity, view);
        }

    }
}
