package com.garvira.password.saver.pro;

import android.view.View;

public final class WindowInsetsListener implements R.u_2 {
    public final int type;

    public WindowInsetsListener(int type) {
        this.type = type;
    }

    @Override
    public final R.B0_2 m(View v, R.B0_2 insets) {
        switch (type) {
            case 0:
                return ViewActivity.keepInsets(v, insets);
            case 1:
                return ViewActivity.applyTopInset(v, insets);
            default:
                return ViewActivity.applyBottomInset(v, insets);
        }
    }
}
