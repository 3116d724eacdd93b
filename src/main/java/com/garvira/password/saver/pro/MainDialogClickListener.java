package com.garvira.password.saver.pro;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity cover;

    public MainDialogClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.cover = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                MainActivity.invokeRestoreFromCloud(cover, dialogInterface, i);
                break;
            default:
                MainActivity.invokeStartFresh(cover, dialogInterface, i);
                break;
        }
    }
}
