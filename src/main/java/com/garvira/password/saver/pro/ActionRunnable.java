/*
 * Packs one of two deferred jobs into a Runnable, chosen by kind. Kind 0 re-lays out the home
 * screen's navigation views. Any other kind runs the password export: it loads the list, builds
 * CSV text and saves it. Before each stage it posts a progress update to the fragment's handler,
 * and it pauses 500 ms after each stage. A result notifier is posted at the end.
 */
package com.garvira.password.saver.pro;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;

public final class ActionRunnable implements Runnable {
    /**
     * 0 selects the navigation adjustment; every other value selects the export, which then casts
     * target to SettingsActivity.SettingsFragment.
     */
    public final int kind;
    public final Object target;
    /**
     * BottomNavigationView for kind 0, the export status TextView otherwise; secondView is
     * likewise the extended FAB or the LinearProgressIndicator.
     */
    public final View view;
    public final View secondView;
    /**
     * Holds the ViewPager2 for kind 0 and the progress AlertDialog for the export.
     */
    public final KeyEvent.Callback extra;

    public ActionRunnable(Object target, View view, View secondView, KeyEvent.Callback thirdView, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.secondView = secondView;
        this.extra = thirdView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HomeActivity.adjustNavigationViews(
                        (HomeActivity) this.target,
                        (BottomNavigationView) this.view,
                        (ExtendedFloatingActionButton) this.secondView,
                        (ViewPager2) this.extra
                );
                break;
            default:
                TextView ansView = (TextView) this.view;
                LinearProgressIndicator progIndicator = (LinearProgressIndicator) this.secondView;
                Handler handler = ((SettingsActivity.SettingsFragment) this.target).handler;

                try {
                    handler.post(new ProgressUpdate(ansView, progIndicator, 0));

                    ArrayList passwords = ((SettingsActivity.SettingsFragment) this.target).loadPasswordList();
                    Thread.sleep(500L);
                    // An empty list posts ExportEmptyNotifier with the dialog and returns from
                    // run, so no CSV is built and no later stage runs.
                    if (passwords.isEmpty()) {
                        handler.post(new ExportEmptyNotifier((SettingsActivity.SettingsFragment) this.target, (AlertDialog) this.extra, 0));
                        return;
                    }
                    handler.post(new ProgressUpdate(ansView, progIndicator, 1));

                    String csv = SettingsActivity.SettingsFragment.exportCsv(passwords);
                    Thread.sleep(500L);

                    handler.post(new ProgressUpdate(ansView, progIndicator, 2));

                    boolean saved = ((SettingsActivity.SettingsFragment) this.target).saveCsvToDownloads(csv);
                    Thread.sleep(500L);

                    // saved carries the outcome of saveCsvToDownloads to the notifier, which
                    // receives the indicator and the dialog along with it.
                    handler.post(new ExportResultNotifier((SettingsActivity.SettingsFragment) this.target, progIndicator, (AlertDialog) this.extra, saved));
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared; updates already posted to
                    // the handler stay posted.
                    Thread.currentThread().interrupt();
                    Log.e("SettingsFragment", "Export process interrupted", e);
                }

                break;
        }
    }
}
