package com.garvira.password.saver.pro;

import com.google.android.material.textfield.TextInputLayout;

public final class LockStateCallback extends com.bumptech.glide.c_2 {

    public final LockActivity activity;
    public final TextInputLayout layout;

    public LockStateCallback(LockActivity lockActivity, TextInputLayout textInputLayout) {
        this.activity = lockActivity;
        this.layout = textInputLayout;
    }

    @Override
    public final void R() {
        SessionManager.getInstance().unlock();
        activity.finish();
    }

    @Override
    public final void Q(CharSequence sequence) {
        layout.setError(sequence);
    }
}
