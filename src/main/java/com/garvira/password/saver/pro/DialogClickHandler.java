/*
 * Dialog button listener shared by AccountActivity and AuthActivity. The five-argument constructor
 * takes mode 0 or 1, for new-login-password and new-master-password confirmation, and stores a
 * second text field in extra. The AuthActivity constructor always uses mode 2 and stores an
 * AuthCredential in extra instead. onClick casts activity and extra back by mode, so the
 * five-argument constructor must get only 0 or 1, because any other value reaches the AuthActivity
 * branch.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthCredential;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final AppCompatActivity activity;
    public final TextInputEditText input;
    /**
     * Holds a TextInputEditText in modes 0 and 1 and an AuthCredential in mode 2.
     */
    public final Object extra;
    public final String value;

    public DialogClickHandler(AccountActivity accountActivity, TextInputEditText textInputEditText, TextInputEditText textInputEditText2, String str, int mode) {
        this.mode = mode;
        this.activity = accountActivity;
        this.input = textInputEditText;
        this.extra = textInputEditText2;
        this.value = str;
    }

    public DialogClickHandler(AuthActivity authActivity, TextInputEditText textInputEditText, String str, AuthCredential authCredential) {
        this.mode = 2;
        this.activity = authActivity;
        this.input = textInputEditText;
        this.value = str;
        this.extra = authCredential;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                AccountActivity.onNewLoginPasswordConfirmed((AccountActivity) this.activity, input, (TextInputEditText) extra, value, dialog, which);
                break;
            case 1:
                AccountActivity.onNewMasterPasswordConfirmed((AccountActivity) this.activity, input, (TextInputEditText) extra, value, dialog, which);
                break;
            default:
                AuthActivity.callLinkAccountDialogResult((AuthActivity) this.activity, input, value, (AuthCredential) extra, dialog, which);
                break;
        }
    }
}
