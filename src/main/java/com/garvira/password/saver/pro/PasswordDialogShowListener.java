/*
 * Defers wiring a password prompt until its dialog is shown. onShow passes the dialog, input
 * field, layout and confirmation listener, along with the shown DialogInterface, to
 * AccountActivity.bindPasswordPromptButton. ConfirmClickListener's mode 0 takes the same four
 * values and forwards button clicks to AccountActivity.onPasswordPromptClick.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class PasswordDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final TextInputEditText input;
    public final TextInputLayout inputLayout;
    public final AccountActivity.PasswordConfirmationListener listener;

    public PasswordDialogShowListener(TextInputEditText input, TextInputLayout textInputLayout, AccountActivity.PasswordConfirmationListener passwordConfirmationListener, AlertDialog dialog) {
        this.dialog = dialog;
        this.input = input;
        this.inputLayout = textInputLayout;
        this.listener = passwordConfirmationListener;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        TextInputLayout textInputLayout = this.inputLayout;
        AccountActivity.bindPasswordPromptButton(this.dialog, this.input, textInputLayout, this.listener, dialogInterface);
    }
}
