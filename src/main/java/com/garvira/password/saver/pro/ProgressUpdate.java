package com.garvira.password.saver.pro;

import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Export progress: step 0 reads the passwords, 1 converts them to CSV, any other step saves.
 */
public final class ProgressUpdate implements Runnable {
    public final TextView log;
    public final LinearProgressIndicator indicator;
    public final int step;

    public ProgressUpdate(TextView log, LinearProgressIndicator indicator, int step) {
        this.log = log;
        this.indicator = indicator;
        this.step = step;
    }

    @Override
    public void run() {
        switch (step) {
            case 0 -> {
                log.setText(R.string.export_progress_step1_read);
                UiHelpers.setProgressQuarter(indicator);
            }
            case 1 -> {
                log.setText(R.string.export_progress_step2_convert);
                ProgressBarUtils.setProgressHalf(indicator);
            }
            default -> {
                log.setText(R.string.export_progress_step3_save);
                ProgressBarUtils.setProgressThreeQuarters(indicator);
            }
        }
    }
}
