package com.garvira.password.saver.pro;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ProgressIndicatorRunnable implements Runnable {

    public final int step;
    public final LinearProgressIndicator pi;

    public ProgressIndicatorRunnable(LinearProgressIndicator indicator, int progressStep) {
        this.step = progressStep;
        this.pi = indicator;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                UiHelpers.setProgressOneThird(this.pi);
                break;
            case 1:
                UiHelpers.setProgressTwoThirds(this.pi);
                break;
            default:
                ProgressBarUtils.setProgressComplete(this.pi);
                break;
        }
    }
}
