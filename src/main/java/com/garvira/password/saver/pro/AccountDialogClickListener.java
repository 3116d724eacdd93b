/*
 * Forwards a dialog button press to one AccountActivity confirmation handler chosen by action: 0
 * change password, 1 delete account, 2 change name, any other value change email. The handler
 * receives the activity, the text field captured at construction, and the dialog and button index
 * unchanged.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;

public final class AccountDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AccountActivity activity;
    public final TextInputEditText input;

    public AccountDialogClickListener(AccountActivity accountActivity, TextInputEditText input, int actionType) {
        this.action = actionType;
        this.activity = accountActivity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (action) {
            case 0:
                AccountActivity.onChangePasswordConfirmed(activity, input, dialogInterface, i);
                break;
            case 1:
                AccountActivity.onDeleteAccountConfirmed(activity, input, dialogInterface, i);
                break;
            case 2:
                AccountActivity.onChangeNameConfirmed(activity, input, dialogInterface, i);
                break;
            default:
                AccountActivity.onChangeEmailConfirmed(activity, input, dialogInterface, i);
                break;
        }
    }
}
