/*
 * Forwards an activity result to one of two static HomeActivity handlers, chosen by kind when the
 * callback is built: kind 0 goes to onBatteryOptimizationResult and any other value to
 * handleCreateEditResult, each given the activity and the unchanged ActivityResult.
 */
package com.garvira.password.saver.pro;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class HomeResultCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final HomeActivity activity;

    public HomeResultCallback(HomeActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult obj) {
        switch (this.kind) {
            case 0:
                HomeActivity.onBatteryOptimizationResult(this.activity, obj);
                break;
            default:
                HomeActivity.handleCreateEditResult(this.activity, obj);
                break;
        }
    }
}
