/*
 * Watches a boolean database value while a restore runs, and turns a false reading or a cancelled
 * query into a restore failure reported through the sync manager. In both cases the listener
 * removes itself before it reports, so later changes to the value do not report again.
 */
package com.garvira.password.saver.pro;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * ValueEventListener that reports a restore failure when the observed
 * boolean flag turns false or the query is cancelled, removing itself from
 * the reference in both cases.
 */
public final class InternetCheckListener implements ValueEventListener {
    public final FirebaseSyncManager syncManager;
    public final DatabaseReference reference;
    public final FirebaseSyncManager.RestoreListener listener;

    public InternetCheckListener(FirebaseSyncManager syncManager,
            DatabaseReference reference, FirebaseSyncManager.RestoreListener listener) {
        this.syncManager = syncManager;
        this.reference = reference;
        this.listener = listener;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        this.reference.removeEventListener(this);
        Exception exception = new Exception("Internet check failed.");
        FirebaseSyncManager.notifyRestoreFailure(this.syncManager, this.listener, exception);
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // getValue yields null when no value is stored. Boolean.FALSE.equals treats null the same
        // as true, so only an explicit false counts as a lost connection.
        if (Boolean.FALSE.equals(dataSnapshot.getValue(Boolean.class))) {
            this.reference.removeEventListener(this);
            Exception exception = new Exception("Internet connection lost.");
            FirebaseSyncManager.notifyRestoreFailure(this.syncManager, this.listener, exception);
        }
    }
}
