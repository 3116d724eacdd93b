/*
 * Runnable that moves a linear progress indicator to a fixed stage chosen at construction. Step 0
 * sets one third, step 1 sets two thirds, and any other value sets completion, each through a
 * static helper. Because it is a Runnable, callers can schedule each stage separately.
 */
package com.garvira.password.saver.pro;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ProgressIndicatorRunnable implements Runnable {

    public final int step;
    public final LinearProgressIndicator indicator;

    public ProgressIndicatorRunnable(LinearProgressIndicator indicator, int progressStep) {
        this.step = progressStep;
        this.indicator = indicator;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                UiHelpers.setProgressOneThird(this.indicator);
                break;
            case 1:
                UiHelpers.setProgressTwoThirds(this.indicator);
                break;
            default:
                ProgressBarUtils.setProgressComplete(this.indicator);
                break;
        }
    }
}
