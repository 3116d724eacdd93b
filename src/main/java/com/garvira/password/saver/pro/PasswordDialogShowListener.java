package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class PasswordDialogShowListener implements DialogInterface.OnShowListener {
    public final g.j_2 dialog;
    public final TextInputEditText input;
    public final TextInputLayout inputLayout;
    public final AccountActivity.PasswordConfirmationListener listener;

    public PasswordDialogShowListener(TextInputEditText input, TextInputLayout textInputLayout, AccountActivity.PasswordConfirmationListener passwordConfirmationListener, g.j_2 dialog) {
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
