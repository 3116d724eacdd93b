/*
 * Insets listener that applies one static inset handler chosen by type and returns whatever that
 * handler returns. Types 0 and 1 and the default use ViewActivity, while types 13 to 15 use
 * DebugActivity. Any unlisted value, such as 2 or 16, gets ViewActivity's bottom inset.
 */
package com.garvira.password.saver.pro;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    public final int type;

    public WindowInsetsListener(int type) {
        this.type = type;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        switch (type) {
            case 0:
                return ViewActivity.keepInsets(v, insets);
            case 1:
                return ViewActivity.applyTopInset(v, insets);
            case 13:
                return DebugActivity.applyRootInsets(v, insets);
            case 14:
                return DebugActivity.applyTopInset(v, insets);
            case 15:
                return DebugActivity.applyBottomInset(v, insets);
            default:
                return ViewActivity.applyBottomInset(v, insets);
        }
    }
}
