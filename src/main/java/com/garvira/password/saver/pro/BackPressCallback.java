/*
 * Back-press handler with an empty body: while it is enabled it consumes back presses, so nothing
 * else reacts to them.
 */
package com.garvira.password.saver.pro;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {

    @Override
    public final void handleOnBackPressed() {
        // Swallows the back press.
    }

    public BackPressCallback(boolean enabled) {
        super(enabled);
    }
}
