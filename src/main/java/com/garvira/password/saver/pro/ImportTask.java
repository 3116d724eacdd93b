/*
 * Imports entries in the background and keeps the progress dialog informed through the fragment's
 * Handler.
 */
package com.garvira.password.saver.pro;

import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Runs on the fragment's executor: starts from an empty list (replace all) or the stored one
 * (merge), adds the new entries, saves {@code listmap}, and posts each step to the progress dialog.
 */
public final class ImportTask implements Runnable {
    public final SettingsActivity.SettingsFragment fragment;
    public final boolean replaceAll;
    public final TextView progressLog;
    public final LinearProgressIndicator progressBar;
    public final ArrayList newPasswords;
    public final AlertDialog dialog;

    public ImportTask(SettingsActivity.SettingsFragment fragment, boolean replaceAll, TextView progressLog,
                      LinearProgressIndicator progressBar, ArrayList newPasswords, AlertDialog dialog) {
        this.fragment = fragment;
        this.replaceAll = replaceAll;
        this.progressLog = progressLog;
        this.progressBar = progressBar;
        this.newPasswords = newPasswords;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Every UI change goes through this Handler, because run() executes on the executor's
        // thread and not the UI thread.
        Handler handler = fragment.handler;
        ArrayList passwords;
        // Replace-all starts from an empty list, so the stored entries are dropped when listmap is
        // written below.
        if (replaceAll) {
            handler.post(new StepTextUpdater(progressLog, 0));
            passwords = new ArrayList();
        } else {
            handler.post(new StepTextUpdater(progressLog, 1));
            passwords = fragment.loadPasswordList();
        }
        handler.post(new ProgressIndicatorRunnable(progressBar, 0));

        handler.post(new StepTextUpdater(progressLog, 2));
        // The entries are simply appended. With merge, 3 stored and 5 imported entries are saved
        // as 8; any duplicate check has to happen before this task is built.
        passwords.addAll(newPasswords);
        handler.post(new ProgressIndicatorRunnable(progressBar, 1));

        handler.post(new StepTextUpdater(progressLog, 3));
        // apply updates the in-memory preferences at once and writes to disk in the background.
        fragment.dataPrefs.edit().putString("listmap", new Gson().toJson(passwords)).apply();
        handler.post(new ProgressIndicatorRunnable(progressBar, 2));

        // The posts run in the order they were made, so the dialog closes after the last progress
        // step. The toast counts only the imported entries: 5 in the example above, not 8.
        handler.post(() -> {
            dialog.dismiss();
            Toast.makeText(fragment.getContext(), fragment.getString(R.string.toast_import_success, newPasswords.size()), Toast.LENGTH_LONG).show();
        });
    }
}
