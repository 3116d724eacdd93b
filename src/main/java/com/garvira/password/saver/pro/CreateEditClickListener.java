/*
 * Forwards a click to a CreateEditActivity dispatcher chosen by kind: 0 shows the icon picker, 1
 * handles back, 2 saves, and every other value, negatives included, generates.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class CreateEditClickListener implements View.OnClickListener {

    public final int kind;
    public final CreateEditActivity activity;

    public CreateEditClickListener(CreateEditActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                CreateEditActivity.dispatchShowIconPicker(activity, v);
                break;
            case 1:
                CreateEditActivity.dispatchBackClick(activity, v);
                break;
            case 2:
                CreateEditActivity.dispatchSaveClick(activity, v);
                break;
            default:
                CreateEditActivity.dispatchGenerateClick(activity, v);
                break;
        }
    }
}
