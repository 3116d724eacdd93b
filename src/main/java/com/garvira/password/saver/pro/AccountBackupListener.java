/*
 * Reacts to the result of a cloud backup started from AccountActivity. On success it closes the
 * progress dialog, confirms with a toast, passes the reported size in KB and item count to the
 * stats update, and reloads the backup info. On failure it closes the dialog and shows the
 * exception message in an alert.
 */
package com.garvira.password.saver.pro;

import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AccountBackupListener implements FirebaseSyncManager.BackupListener {
    public final AccountActivity accountActivity;
    public AccountBackupListener(AccountActivity accountActivity) {
        this.accountActivity = accountActivity;
    }
    @Override
    public void onSuccess(long sizeKb, int itemCount) {
        AccountActivity.hideProgressDialog(accountActivity);
        Toast.makeText(accountActivity, "Backup Successful!", Toast.LENGTH_SHORT).show();
        AccountActivity.pushUserStats(accountActivity, sizeKb, itemCount);
        AccountActivity.loadBackupInfo(accountActivity);
    }
    @Override
    public void onFailure(Exception e) {
        AccountActivity.hideProgressDialog(accountActivity);
        new MaterialAlertDialogBuilder(accountActivity)
                .setTitle("Backup Failed")
                .setMessage("Could not back up your data. Reason: " + e.getMessage())
                .setPositiveButton("OK", null)
                .show();
    }
}
