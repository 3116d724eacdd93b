package com.garvira.password.saver.pro;

import com.bumptech.glide.ActivityRefresher;

/**
 * A refresh just runs MainActivity's navigation to home again.
 */
public final class MainRefreshCallback extends ActivityRefresher {
    public final MainActivity activity;

    public MainRefreshCallback(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onRefresh() {
        MainActivity.invokeNavigateToHome(activity);
    }
}
