/*
 * Reads Firebase Realtime Database values for AccountActivity, with type deciding the use: type 0
 * fills in storage usage and any other type the last-backup time. On data it writes results
 * through the activity's static setters and views. On cancellation it shows an error text and logs
 * the database error along with its exception.
 */
package com.garvira.password.saver.pro;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public final class AccountDataListener implements com.google.firebase.database.ValueEventListener {

    public final int type;
    public final AccountActivity act;

    public AccountDataListener(AccountActivity context, int handlerType) {
        this.type = handlerType;
        this.act = context;
    }

    @Override
    public final void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
        switch (type) {
            case 0: {
                // The reset comes first, so a missing snapshot or a missing bs child leaves the
                // cloud size at 0 instead of an earlier value. A null value also becomes 0.
                AccountActivity.setCloudSizeKb(act, 0L);

                if (snapshot.exists() && snapshot.child("bs").exists()) {
                    Long sizeKb = snapshot.child("bs").getValue(Long.class);
                    long size = sizeKb != null ? sizeKb : 0L;
                    AccountActivity.setCloudSizeKb(act, size);
                }

                String payload = AccountActivity.getMainPrefs(act)
                        .getString("listmap", "[]");

                // Local size is the UTF-8 byte length of the stored listmap string divided by
                // 1024, with the remainder dropped. So 3000 bytes gives 2, and the default "[]" of
                // 2 bytes gives 0.
                AccountActivity.setLocalSizeKb(act, payload.getBytes(StandardCharsets.UTF_8).length / 1024);
                // This runs only after both sizes are set, so the total uses the values just read.
                AccountActivity.refreshTotalStorage(act);
            } break;

            default: {
                Long lastBackup = snapshot.getValue(Long.class);

                // A missing value and a zero or negative timestamp are all treated as no backup.
                if (lastBackup == null || lastBackup <= 0) {
                    AccountActivity.getLastBackupView(act).setText("No online backup found.");
                } else {
                    AccountActivity.showLastBackupTime(act, lastBackup);
                }
            } break;
        }
    }

    @Override
    public final void onCancelled(com.google.firebase.database.DatabaseError error) {
        switch (type) {
            case 0: {
                AccountActivity.getStorageUsageView(act).setText("Could not fetch storage info.");
                Log.e("AccountActivity", "Failed to read user stats from DB: " + error.getMessage(), error.toException());
            } break;

            default: {
                AccountActivity.getLastBackupView(act).setText("Could not fetch backup time.");
                Log.e("AccountActivity", "Failed to fetch last backup time: " + error.getMessage(), error.toException());
            } break;
        }
    }
}
