package com.garvira.password.saver.pro;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

/**
 * Kind 0 filters HomeActivity's categories and kind 2 ViewActivity's entries by the search text.
 * Kind 1 enables the dialog's positive button only while the text is not blank.
 */
public final class MultiTextWatcher implements TextWatcher {
    public final Object owner;
    public final int kind;

    public MultiTextWatcher(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0:
                HomeActivity.filterCategories((HomeActivity) owner, s.toString());
                break;
            case 1:
                ((AlertDialog) owner).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!s.toString().trim().isEmpty());
                break;
            default:
                ViewActivity.filterPasswords((ViewActivity) owner, s.toString());
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
