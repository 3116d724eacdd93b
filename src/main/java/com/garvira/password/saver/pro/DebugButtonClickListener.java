/*
 * Sends a tap on a debug screen button to one of four static DebugActivity handlers, chosen by the
 * id given at construction.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class DebugButtonClickListener implements View.OnClickListener {
    public final int actionId;
    public final DebugActivity activity;

    public DebugButtonClickListener(DebugActivity debugActivity, int i) {
        this.actionId = i;
        this.activity = debugActivity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0, 1 and 2 each pick their own handler, and every other value, negatives included,
        // goes to the restart handler.
        switch (this.actionId) {
            case 0:
                DebugActivity.onBackClick(this.activity, view);
                break;
            case 1:
                DebugActivity.onWhatsAppClick(this.activity, view);
                break;
            case 2:
                DebugActivity.onEmailClick(this.activity, view);
                break;
            default:
                DebugActivity.onRestartClick(this.activity, view);
                break;
        }
    }
}
