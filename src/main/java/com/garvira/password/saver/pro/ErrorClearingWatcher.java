/*
 * Clears a TextInputLayout's error on every text change, so a message shown for a rejected entry
 * disappears as soon as the user edits. The before and after hooks do nothing.
 */
package com.garvira.password.saver.pro;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public final class ErrorClearingWatcher implements TextWatcher {

    public final TextInputLayout layout;

    public ErrorClearingWatcher(TextInputLayout textInputLayout) {
        this.layout = textInputLayout;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        this.layout.setError(null);
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
