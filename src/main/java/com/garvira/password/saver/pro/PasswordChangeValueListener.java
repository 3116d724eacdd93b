package com.garvira.password.saver.pro;

import com.google.firebase.database.ValueEventListener;

/**
 * The vault listener of FirebaseSyncManager.changeMasterPassword; SyncSuccessListener and
 * AuthTaskCallbacks reach the manager through it.
 */
public abstract class PasswordChangeValueListener implements ValueEventListener {
    public final FirebaseSyncManager syncManager;

    public PasswordChangeValueListener(FirebaseSyncManager syncManager) {
        this.syncManager = syncManager;
    }
}
