/*
 * Handles the result of a silent automatic backup from FirebaseSyncManager. A success is logged
 * with its size in KB and item count, and then the user stats are updated from the edit screen's
 * shared preferences. A failure is only logged.
 */
package com.garvira.password.saver.pro;

import android.util.Log;

public final class AutoBackupListener implements FirebaseSyncManager.BackupListener {
    public final CreateEditActivity activity;

    public AutoBackupListener(CreateEditActivity createEditActivity) {
        this.activity = createEditActivity;
    }

    @Override
    public final void onSuccess(long sizeKb, int count) {
        CreateEditActivity createEditActivity = this.activity;
        Log.d("AutoBackup", "Silent auto-backup successful. Size: " + sizeKb + " KB, Count: " + count);
        FirebaseSyncManager.getInstance().updateUserStats(CreateEditActivity.getSharedPrefs(createEditActivity));
    }

    @Override
    public final void onFailure(Exception e) {
        Log.e("AutoBackup", "Silent auto-backup failed.", e);
    }
}
