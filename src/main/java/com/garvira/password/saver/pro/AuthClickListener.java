/*
 * One click handler shared by several AuthActivity views: the action code given at construction
 * picks which AuthActivity method receives the click and the clicked view.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class AuthClickListener implements View.OnClickListener {
    public final AuthActivity activity;
    public final int action;

    public AuthClickListener(AuthActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {

        switch (action) {
            case 0 -> AuthActivity.invokeOnActionClick(activity, view);
            case 1 -> AuthActivity.invokeSignInWithGoogle(activity, view);
            case 2 -> AuthActivity.invokeShowForgotPasswordDialog(activity, view);
            // Any code other than 0, 1 or 2 toggles the mode, so a new action needs its own case
            // above this one.
            default -> AuthActivity.invokeToggleMode(activity, view);
        }

    }
}
