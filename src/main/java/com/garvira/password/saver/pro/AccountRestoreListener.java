/*
 * Handles the result of a cloud restore started from AccountActivity, and closes the progress
 * dialog first on either path. Success confirms with a toast, announces the restore inside the app
 * and then refreshes the activity's backup state and info. Failure shows the exception message in
 * an alert.
 */
package com.garvira.password.saver.pro;

import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AccountRestoreListener implements FirebaseSyncManager.RestoreListener {
    public final AccountActivity accountActivity;
    public AccountRestoreListener(AccountActivity accountActivity) {
        this.accountActivity = accountActivity;
    }
    @Override
    public void onSuccess() {
        AccountActivity.hideProgressDialog(accountActivity);
        Toast.makeText(accountActivity, "Data Restored Successfully!", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent("com.garvira.password.saver.pro.DATA_RESTORED");
        // LocalBroadcastManager delivers the DATA_RESTORED action only to receivers registered
        // with it in this process.
        LocalBroadcastManager.getInstance(accountActivity).sendBroadcast(intent);
        AccountActivity.refreshBackupability(accountActivity);
        AccountActivity.loadBackupInfo(accountActivity);
    }
    @Override
    public void onFailure(Exception e) {
        AccountActivity.hideProgressDialog(accountActivity);
        new MaterialAlertDialogBuilder(accountActivity)
                .setTitle("Restore Failed")
                .setMessage("Could not restore your data. Reason: " + e.getMessage())
                .setPositiveButton("OK", null)
                .show();
    }
}
