/*
 * Runs one of two follow-ups chosen by the constructor's last argument, using untyped fields that
 * each branch casts to the types it expects. In the upload branch the fields carry the sync
 * manager, the preferences, a string, the signed-in user and a listener, and they go straight to
 * the static upload routine. In the import branch they carry the new entries, the duplicates, the
 * full parsed file and the stored list, in the slot order SettingsDispatcher posts them. A caller
 * that fills the slots in another order gets a ClassCastException when run executes.
 */
package com.garvira.password.saver.pro;

import android.content.SharedPreferences;
import android.text.Html;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runnable with two jobs selected by {@code kind}: kind 0 starts the backup
 * upload; any other kind reports the result of an import duplicate scan,
 * either continuing the import or asking the user how to treat duplicates.
 */
public final class DuplicateCheckRunnable implements Runnable {
    /**
     * Chooses the branch in run: 0 starts the upload, and every other value runs the duplicate
     * report, which SettingsDispatcher posts as 1.
     */
    public final int kind;
    public final Object owner;
    public final Object primary;
    public final Serializable secondary;
    public final Object extra;
    public final Object extraTwo;

    public DuplicateCheckRunnable(Object owner, Object primary,
            Serializable secondary, Object extra, Object extraTwo, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
        this.extra = extra;
        this.extraTwo = extraTwo;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FirebaseUser firebaseUser = (FirebaseUser) extra;
                FirebaseSyncManager.BackupListener backupListener = (FirebaseSyncManager.BackupListener) extraTwo;
                FirebaseSyncManager.encryptAndUploadBackup((FirebaseSyncManager) owner,
                        (SharedPreferences) primary, (String) secondary, firebaseUser, backupListener);
                break;
            default:
                SettingsActivity.SettingsFragment settingsFragment = (SettingsActivity.SettingsFragment) owner;
                ArrayList<HashMap<String, String>> newEntries = (ArrayList<HashMap<String, String>>) primary;
                // With no new entries there is nothing left to import, so a toast is shown and no
                // dialog opens.
                if (newEntries.isEmpty()) {
                    Toast.makeText(settingsFragment.getContext(), R.string.toast_no_new_passwords, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    ArrayList<HashMap<String, String>> duplicates = (ArrayList<HashMap<String, String>>) secondary;
                    if (duplicates.isEmpty()) {
                        // With no duplicates the import goes straight to the mode dialog, with the
                        // size of extraTwo, which is the stored list in the dispatcher's call.
                        settingsFragment.showImportModeDialog(((ArrayList) extraTwo).size(), newEntries);
                        break;
                    } else {
                        // extra holds every parsed row, so the message pairs the total with the
                        // duplicate count; for example, 10 parsed rows with 3 duplicates leaves 7
                        // new entries.
                        int size = ((ArrayList) extra).size();
                        String message = settingsFragment.getString(R.string.dialog_duplicates_found_message,
                                Integer.valueOf(size), Integer.valueOf(duplicates.size()));
                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(
                                settingsFragment.requireContext());
                        alertDialogBuilder.setTitle(R.string.dialog_duplicates_found_title);
                        // Html.fromHtml renders any markup in the formatted string instead of
                        // showing it as raw text.
                        alertDialogBuilder.setMessage(Html.fromHtml(message));

                        // Import all hands both lists to DialogClickAction, skip duplicates hands
                        // over only the new entries, and the neutral button has no listener, so it
                        // only dismisses the dialog.
                        alertDialogBuilder.setPositiveButton(R.string.button_import_all, new DialogClickAction(settingsFragment, newEntries, duplicates, 1));
                        alertDialogBuilder.setNegativeButton(R.string.button_skip_duplicates, new ListClickAction(settingsFragment, newEntries, 0));
                        alertDialogBuilder.setNeutralButton(R.string.button_cancel, null);
                        alertDialogBuilder.show();
                        break;
                    }
                }
        }
    }
}
