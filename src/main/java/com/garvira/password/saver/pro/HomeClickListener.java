/*
 * Routes clicks to one of three static HomeActivity handlers, so one listener class serves several
 * buttons: kind 0 calls onFirstButtonClick, 1 calls onSecondButtonClick, and any other value calls
 * onThirdButtonClick, each with the activity and the clicked view.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class HomeClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                HomeActivity.onFirstButtonClick(this.activity, view);
                break;
            case 1:
                HomeActivity.onSecondButtonClick(this.activity, view);
                break;
            default:
                HomeActivity.onThirdButtonClick(this.activity, view);
                break;
        }
    }
}
