package com.garvira.password.saver.pro;

public final class BackPressCallback extends b.C_2 {

    @Override
    public final void a() {
        // Swallows the back press.
    }

    public BackPressCallback(boolean z) {
        super(z);
    }
}
