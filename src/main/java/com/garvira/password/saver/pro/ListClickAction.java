/*
 * A dialog button listener that takes the user from the duplicate prompt on to the import-mode
 * choice, passing only the entries that are not yet stored.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * "Skip duplicates": offers the import modes for the new entries only.
 */
public final class ListClickAction implements DialogInterface.OnClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    public final ArrayList newEntries;

    public ListClickAction(SettingsActivity.SettingsFragment fragment, ArrayList newEntries, int kind) {
        this.fragment = fragment;
        this.newEntries = newEntries;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes the current number of stored entries with the new ones. For example, 10 stored
        // and 3 new entries lead to showImportModeDialog(10, newEntries).
        fragment.showImportModeDialog(fragment.loadPasswordList().size(), newEntries);
    }
}
