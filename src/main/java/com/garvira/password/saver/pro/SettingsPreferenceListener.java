/*
 * Serves several settings preferences from one class chosen by kind, reacting to preference
 * clicks, to the theme preference change and to activity results. Clicks start the import, export,
 * delete-all or about action on the fragment. Kind 2 results carry a Boolean for the import
 * permission, and other results carry the picked import file. The export and delete paths only
 * open dialogs here and pass the follow-up to a DialogClickListener or a SettingsRunnable.
 */
package com.garvira.password.saver.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.Serializable;

public final class SettingsPreferenceListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, ActivityResultCallback {
    public final SettingsActivity.SettingsFragment fragment;
    /**
     * Picks the branch in onActivityResult and handleClick; onPreferenceChange does not read it.
     */
    public final int kind;

    public SettingsPreferenceListener(SettingsActivity.SettingsFragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.kind) {
            case 2:
                SettingsActivity.SettingsFragment fragment2 = this.fragment;
                Boolean bool = (Boolean) obj;
                // True opens the import picker; false shows the denied-import toast and does
                // nothing else.
                if (bool.booleanValue()) {
                    fragment2.openImportPicker();
                    break;
                } else {
                    Toast.makeText(fragment2.getContext(), R.string.toast_permission_denied_import, Toast.LENGTH_SHORT).show();
                    break;
                }
            // Only RESULT_OK with non-null data and a non-null Uri starts the import.
            // The import is handed to the fragment's executor.
            default:
                SettingsActivity.SettingsFragment fragment = this.fragment;
                ActivityResult result = (ActivityResult) obj;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            // SettingsDispatcher kind 2 gets the fragment and the Uri and runs on
                            // the executor rather than inside this callback.
                            fragment.executor.execute(new SettingsDispatcher(2, fragment, uri));
                        }
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        handleClick(preference);
        // Returning true marks the click as handled.
        return true;
    }

    public void handleClick(Preference preference) {
        final SettingsActivity.SettingsFragment fragment = this.fragment;
        switch (this.kind) {
            // Every kind other than 1, 4 and 5 lands here, so this branch is the import action.
            default:
                // The storage permission is checked only below API 33; from 33 on, the picker
                // opens directly. Without the permission, it is requested first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(fragment.requireContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    fragment.requestPermissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE");
                    return;
                } else {
                    fragment.openImportPicker();
                    return;
                }
            case 1:
                // The list is loaded only to check that there is something to export; an empty
                // list stops here with a toast and no dialog.
                if (fragment.loadPasswordList().isEmpty()) {
                    Toast.makeText(fragment.getContext(), R.string.toast_no_passwords_to_export, Toast.LENGTH_SHORT).show();
                    return;
                }
                String message = fragment.getString(R.string.dialog_export_confirm_message);
                Context context = fragment.requireContext();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                // Title and message are written straight into the builder's alert parameters.
                builder.setTitle(R.string.dialog_export_confirm_title);
                builder.setMessage(message);
                // Export starts only from the positive button; the negative button has no listener
                // and only closes the dialog.
                builder.setPositiveButton(R.string.button_export, new DialogClickListener(fragment, 2));
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
                return;
            case 4:
                // Delete-all goes through a password confirmation dialog, which is handed
                // SettingsRunnable kind 0 as its action.
                fragment.showPasswordConfirmDialog(fragment.getString(R.string.dialog_delete_all_title), fragment.getString(R.string.dialog_delete_all_message), new SettingsRunnable(fragment, 0));
                return;
            case 5:
                try {
                    // The class is looked up before it is started, so a missing AboutActivity
                    // shows a toast instead of failing in startActivity.
                    Class.forName(AboutActivity.class.getName());
                    fragment.startActivity(new Intent(fragment.getActivity(), AboutActivity.class));
                    return;
                } catch (ClassNotFoundException e) {
                    Toast.makeText(fragment.getContext(), R.string.toast_about_activity_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object serializable) {
        final SettingsActivity.SettingsFragment fragment = this.fragment;
        // The new value must be a String; any other type fails this cast.
        String str = (String) serializable;
        // commit writes the choice synchronously, so it is stored before the activity is recreated
        // below.
        fragment.dataPrefs.edit().putString("theme_preference", str).commit();
        // Apply the chosen night mode.
        switch (str) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            // Any unrecognized value behaves like "system".
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
        // Recreating the activity makes the new night mode show on screen; without an activity,
        // only the mode is set. Both paths return true, so the Preference also saves the value.
        if (fragment.getActivity() != null) {
            fragment.getActivity().recreate();
            return true;
        }
        return true;
    }
}
