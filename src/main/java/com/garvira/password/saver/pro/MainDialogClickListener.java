/*
 * Dialog button listener for MainActivity's choice between restoring from the cloud (mode 0) and
 * starting fresh (any other mode). It forwards the dialog and button index to the matching static
 * handler.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                MainActivity.invokeRestoreFromCloud(activity, dialogInterface, i);
                break;
            default:
                MainActivity.invokeStartFresh(activity, dialogInterface, i);
                break;
        }
    }
}
