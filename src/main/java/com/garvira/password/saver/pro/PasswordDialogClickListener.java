/*
 * Checks a typed password against the master password hash and salt stored in the settings
 * fragment's dataPrefs. Only on a match does it dismiss the dialog and run the supplied action.
 */
package com.garvira.password.saver.pro;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class PasswordDialogClickListener implements View.OnClickListener {
    public final Runnable onConfirmed;
    public final TextInputEditText input;
    public final AlertDialog dialog;
    public final SettingsActivity.SettingsFragment fragment;
    public final TextInputLayout inputLayout;

    public PasswordDialogClickListener(TextInputEditText input, TextInputLayout inputLayout, SettingsActivity.SettingsFragment fragment, AlertDialog dialog, Runnable onConfirmed) {
        this.fragment = fragment;
        this.input = input;
        this.dialog = dialog;
        this.onConfirmed = onConfirmed;
        this.inputLayout = inputLayout;
    }

    @Override
    public void onClick(View v) {
        String typed = this.input.getText().toString();
        SharedPreferences dataPrefs = this.fragment.dataPrefs;
        // Missing preferences read as empty strings, and matchesPasswordHash receives those values
        // as they are.
        String correctHash = dataPrefs.getString("master_password_hash", "");
        String salt = dataPrefs.getString("password_salt", "");
        
        if (AccountActivity.matchesPasswordHash(typed, correctHash, salt)) {
            // Dismissal comes first, so the action runs after the prompt is already closed.
            this.dialog.dismiss();
            this.onConfirmed.run();
        } else {
            String err = fragment.getString(R.string.error_incorrect_password_retry);
            // On a mismatch the dialog is not dismissed here, so the error stays visible and the
            // user can try again.
            this.inputLayout.setError(err);
        }
    }
}
