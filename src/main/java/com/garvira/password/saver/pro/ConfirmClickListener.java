/*
 * Click listener for a password field's confirm button, serving two screens through one class. The
 * constructor chosen fixes the mode: 0 for an AccountActivity prompt, which holds its confirmation
 * listener and dialog, and 1 for the LockActivity unlock, which holds the activity and a
 * SharedPreferences. host and payload are untyped Objects so both setups share the same fields,
 * and onClick casts them back according to mode.
 */
package com.garvira.password.saver.pro;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ConfirmClickListener implements View.OnClickListener {

    public final int mode;
    public final TextInputEditText input;
    public final TextInputLayout inputLayout;
    /**
     * Holds a PasswordConfirmationListener in mode 0 and a LockActivity in mode 1.
     */
    public final Object host;
    /**
     * Holds the AlertDialog in mode 0 and the SharedPreferences in mode 1. The casts in onClick
     * depend on this pairing, which only the constructors set.
     */
    public final Object payload;

    public ConfirmClickListener(TextInputEditText input, TextInputLayout wrapper, AccountActivity.PasswordConfirmationListener listener, AlertDialog dialog) {
        this.mode = 0;
        this.input = input;
        this.inputLayout = wrapper;
        this.host = listener;
        this.payload = dialog;
    }

    public ConfirmClickListener(LockActivity context, TextInputEditText input, SharedPreferences settings, TextInputLayout wrapper) {
        this.mode = 1;
        this.host = context;
        this.input = input;
        this.payload = settings;
        this.inputLayout = wrapper;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                AlertDialog dialog = (AlertDialog) this.payload;
                AccountActivity.onPasswordPromptClick(
                    this.input,
                    this.inputLayout,
                    (AccountActivity.PasswordConfirmationListener) this.host,
                    dialog,
                    v
                );
                break;
                
            default:
                TextInputLayout wrapper = this.inputLayout;
                LockActivity.onUnlockClicked(
                    (LockActivity) this.host,
                    this.input,
                    (SharedPreferences) this.payload,
                    wrapper,
                    v
                );
                break;
        }
    }
}
