/*
 * Runs MainActivity.invokeSetupConfirmDialog once the confirm dialog is shown. It passes the
 * dialog, password field, layout and flag captured at construction, along with the shown
 * DialogInterface. MainClickListener is built from the same four values and handles that dialog's
 * clicks.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class MainDialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextInputEditText input;
    public final boolean flag;
    public final TextInputLayout inputLayout;

    public MainDialogShowListener(TextInputEditText first, TextInputLayout tf, MainActivity ma, AlertDialog dialog, boolean flag) {
        this.activity = ma;
        this.dialog = dialog;
        this.input = first;
        this.flag = flag;
        this.inputLayout = tf;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.invokeSetupConfirmDialog(
                this.activity,
                this.dialog,
                this.input,
                this.flag,
                this.inputLayout,
                dialogInterface
        );
    }
}
