/*
 * A Runnable that closes the export progress dialog and shows the "no passwords to export" toast;
 * because it is a Runnable it can be handed to a Handler.
 */
package com.garvira.password.saver.pro;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Closes the export progress dialog and says there is nothing to export.
 */
public final class ExportEmptyNotifier implements Runnable {
    public final SettingsActivity.SettingsFragment fragment;
    public final AlertDialog dialog;

    public ExportEmptyNotifier(SettingsActivity.SettingsFragment fragment, AlertDialog dialog, int kind) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // The dialog is closed before the toast, so the message is not shown behind it.
        dialog.dismiss();
        Toast.makeText(fragment.getContext(), R.string.toast_no_passwords_to_export, Toast.LENGTH_SHORT).show();
    }
}
