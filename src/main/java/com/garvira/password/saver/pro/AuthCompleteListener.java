/*
 * Routes a finished Task to the matching auth step by its kind code. Kind 0 hands the task to
 * AuthActivity's Google sign-in result method and kind 1 to its login result method. Any other
 * kind treats the task as the write of a new user's profile.
 */
package com.garvira.password.saver.pro;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import holder.AuthContextHolder;

public final class AuthCompleteListener implements OnCompleteListener {
    public final Object owner;
    public final int kind;

    public AuthCompleteListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public void onComplete(Task task) {

        switch (kind) {
            case 0 -> AuthActivity.invokeGoogleSignInResult((AuthActivity) owner, task);
            case 1 -> AuthActivity.invokeLoginUserResult((AuthActivity) owner, task);
            // Here owner must be an AuthContextHolder rather than the activity itself. On success
            // the user goes to the main screen; on failure the error is logged, a toast is shown
            // and the user is signed out of Firebase.
            default -> {
                var holder = (AuthContextHolder) owner;
                boolean successful = task.isSuccessful();
                AuthActivity activity = (AuthActivity) holder.activity;
                if (successful) {
                    Log.d("AuthActivity", "New user data saved to Realtime Database successfully.");
                    AuthActivity.invokeNavigateToMain(activity);
                } else {
                    Log.e("AuthActivity", "Failed to save new user data to DB: " + task.getException().getMessage(), task.getException());
                    Toast.makeText(activity, "Failed to create user profile. Please try again.", Toast.LENGTH_LONG).show();
                    AuthActivity.getFirebaseAuth(activity).signOut();
                }
            }
        }

    }
}
