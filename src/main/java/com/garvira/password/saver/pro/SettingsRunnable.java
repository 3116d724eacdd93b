package com.garvira.password.saver.pro;

import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Kind 0 clears all stored passwords on the fragment's executor; any other kind reports a file
 * that could not be imported.
 */
public final class SettingsRunnable implements Runnable {
    public final SettingsActivity.SettingsFragment fragment;
    public final int kind;

    public SettingsRunnable(SettingsActivity.SettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> fragment.executor.execute(() -> {
                SharedPreferences.Editor editor = fragment.dataPrefs.edit();
                editor.putString("listmap", "[]");
                editor.putInt("code_start", 0);
                editor.apply();
                fragment.handler.post(() -> Toast.makeText(fragment.getContext(), R.string.toast_data_deleted, Toast.LENGTH_LONG).show());
            });
            default -> Toast.makeText(fragment.getContext(), R.string.toast_invalid_file, Toast.LENGTH_LONG).show();
        }
    }
}
