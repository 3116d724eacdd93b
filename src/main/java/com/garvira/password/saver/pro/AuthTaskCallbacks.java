/*
 * A multi-purpose callback that casts its untyped owner and extra differently in each method,
 * chosen by the kind code, so every caller must pair a kind with objects of the matching types or
 * a ClassCastException follows.
 */
package com.garvira.password.saver.pro;

import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;

import preference.ScreenshotPermissionCallback;

public final class AuthTaskCallbacks implements OnCompleteListener, OnFailureListener, ScreenshotPermissionCallback {

    public final Object owner;
    public final Object extra;
    public final int kind;

    public AuthTaskCallbacks(int kind, Object owner, Object extra) {
        this.kind   = kind;
        this.owner  = owner;
        this.extra  = extra;
    }

    /**
     * The value is cast to Boolean. False opens a password confirmation dialog whose
     * CallbackRunnable, kind 4, receives the switch from extra, and false is returned. True is
     * returned at once.
     */
    @Override
    public boolean onResult(Serializable serializable) {
        SettingsActivity.SettingsFragment fragment=(SettingsActivity.SettingsFragment) owner;
        if (!(Boolean)serializable) {
            fragment.showPasswordConfirmDialog(fragment.getString(R.string.dialog_allow_screenshots_title),
                    fragment.getString(R.string.dialog_allow_screenshots_message),
                    new CallbackRunnable((SwitchPreferenceCompat) extra,4));
            return  false;
        }
        return true;
    }

    @Override
    public void onComplete(Task task) {
        switch (kind) {
            // Kind 0 expects extra to be the FirebaseUser; every other kind expects an
            // AuthCredential.
            case 0 -> AuthActivity.invokeLinkWithPasswordResult((AuthActivity) owner,(FirebaseUser) extra,task);
            default -> AuthActivity.invokeLinkCredentialResult((AuthActivity) owner,(AuthCredential) extra,task);
        }
    }

    @Override
    public void onFailure(Exception exception) {
        switch (kind) {
            // Kind 3 passes the owning FirebaseSyncManager directly; any other kind reaches the
            // manager through the owner PasswordChangeValueListener's syncManager field.
            case 3 -> FirebaseSyncManager.notifyBackupFailure((FirebaseSyncManager) owner,(FirebaseSyncManager.BackupListener) extra,exception);
            default -> FirebaseSyncManager.notifySyncFailure(((PasswordChangeValueListener) owner).syncManager, (FirebaseSyncManager.SyncListener) extra,
                    exception);
        }
    }
}
