/*
 * Passes a finished Firebase task, together with the text captured at construction, to
 * AuthActivity: kind 0 goes to the registration result and any other kind to the password-reset
 * result.
 */
package com.garvira.password.saver.pro;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AuthTaskListener implements OnCompleteListener {
    public final AuthActivity activity;
    public final String text;
    public final int kind;

    public AuthTaskListener(AuthActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
    @Override
    public void onComplete(Task task) {

        switch (kind) {
            case 0 -> AuthActivity.invokeRegisterUserResult(activity, text, task);
            default -> AuthActivity.invokePasswordResetResult(activity, text, task);
        }

    }
}
