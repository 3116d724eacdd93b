/*
 * Success callback for an asynchronous task, with the action code choosing what happens. Action 0
 * forwards the result to onBackupUploaded. Every other action treats the owner as a
 * PasswordChangeValueListener, stores the value Base64-encoded in the preferences under
 * "master_key_b64", and then reports sync success through that owner's sync manager.
 */
package com.garvira.password.saver.pro;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.OnSuccessListener;

public final class SyncSuccessListener
implements OnSuccessListener {
    public final int action;
    public final String value;
    public final Object owner;
    public final SharedPreferences prefs;
    public final Object listener;

    public SyncSuccessListener(Object owner, String value, SharedPreferences sharedPreferences, Object listener, int action) {
        this.action = action;
        this.owner = owner;
        this.value = value;
        this.prefs = sharedPreferences;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object object) {
        switch (this.action) {
            case 0: {
                FirebaseSyncManager.onBackupUploaded((FirebaseSyncManager)this.owner, this.value, this.prefs, (FirebaseSyncManager.BackupListener)this.listener, (Void)object);
                break;
            }
            default: {
                PasswordChangeValueListener valueListener = (PasswordChangeValueListener)this.owner;
                // getBytes() uses the platform's default charset before the Base64 encoding.
                String encodedKey = Base64.encodeToString(this.value.getBytes(), Base64.DEFAULT);
                // apply() writes in the background, so the success report below can run before the
                // value reaches disk.
                this.prefs.edit().putString("master_key_b64", encodedKey).apply();
                FirebaseSyncManager.notifySyncSuccess(valueListener.syncManager, (FirebaseSyncManager.SyncListener)this.listener);
            }
        }
    }
}
