/*
 * A Runnable that ends an export: the bar is shown as full, the dialog is closed, and a toast
 * reports either success or failure.
 */
package com.garvira.password.saver.pro;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Completes the export progress, closes its dialog and reports whether the file was saved.
 */
public final class ExportResultNotifier implements Runnable {
    public final SettingsActivity.SettingsFragment fragment;
    public final LinearProgressIndicator indicator;
    public final AlertDialog dialog;
    /**
     * Decided by whoever builds this object. It only chooses which of the two toast strings run()
     * shows.
     */
    public final boolean saved;

    public ExportResultNotifier(SettingsActivity.SettingsFragment fragment, LinearProgressIndicator indicator,
                                AlertDialog dialog, boolean saved) {
        this.fragment = fragment;
        this.indicator = indicator;
        this.dialog = dialog;
        this.saved = saved;
    }

    @Override
    public void run() {
        // The bar is filled before dismiss, so the last frame of the dialog shows the work as
        // done.
        ProgressBarUtils.setProgressComplete(indicator);
        dialog.dismiss();
        Toast.makeText(fragment.getContext(), saved ? R.string.toast_export_success : R.string.toast_export_failed,
                Toast.LENGTH_LONG).show();
    }
}
