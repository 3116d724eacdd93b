/*
 * Click listener that stores a confirm dialog's password field, its layout, the dialog itself and
 * a boolean flag. On each click it passes all of them unchanged, together with the clicked view,
 * to MainActivity.invokeConfirmPasswordClick. Nothing is read or checked here; any validation
 * belongs to that handler.
 */
package com.garvira.password.saver.pro;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextInputEditText input;
    public final boolean flag;
    public final AlertDialog dialog;
    public final TextInputLayout inputLayout;

    public MainClickListener(TextInputEditText input, TextInputLayout textInputLayout, MainActivity mainActivity, AlertDialog dialog, boolean flag) {
        this.activity = mainActivity;
        this.dialog = dialog;
        this.input = input;
        this.flag = flag;
        this.inputLayout = textInputLayout;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.invokeConfirmPasswordClick(
                activity, input, flag, dialog, inputLayout, view);
    }
}
