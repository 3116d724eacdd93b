/*
 * Finishes a master password change once the sync step reports back. A new salt and hash are
 * computed and written to the main preferences only on success, so a failed sync leaves the stored
 * hash unchanged. Both paths close the progress dialog, and failure shows the error message in an
 * alert.
 */
package com.garvira.password.saver.pro;

import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class PasswordChangeListener implements FirebaseSyncManager.SyncListener {
    public final AccountActivity activity;
    public final String newPassword;
    public PasswordChangeListener(AccountActivity activity, String newPassword) {
        this.activity = activity;
        this.newPassword = newPassword;
    }
    @Override
    public void onSuccess() {
        String newSalt = AccountActivity.createSalt();
        String newHashedPassword = AccountActivity.derivePasswordHash(newPassword, newSalt);
        // apply() writes to disk asynchronously, but the in-memory preferences return the new hash
        // and salt at once.
        AccountActivity.getMainPrefs(activity).edit()
                .putString("master_password_hash", newHashedPassword)
                .putString("password_salt", newSalt)
                .apply();
        AccountActivity.hideProgressDialog(activity);
        Toast.makeText(activity, "Master Password changed successfully!", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onFailure(Exception e) {
        AccountActivity.hideProgressDialog(activity);
        new MaterialAlertDialogBuilder(activity)
                .setTitle("Failed to Change Password")
                .setMessage("An error occurred: " + e.getMessage())
                .setPositiveButton("OK", null)
                .show();
    }
}
