package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class MainDialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    public final g.j_2 dialog;
    public final TextInputEditText input;
    public final boolean flag;
    public final TextInputLayout inputLayout;

    public MainDialogShowListener(TextInputEditText first, TextInputLayout tf, MainActivity ma, g.j_2 dialog, boolean flag) {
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
