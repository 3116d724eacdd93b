/*
 * Runnable that sets a TextView to an import-progress message chosen by step. Steps 0, 1 and 2
 * each select their own string resource, and any other value selects the save message. Making each
 * label a Runnable lets callers schedule every text change separately.
 */
package com.garvira.password.saver.pro;

import android.widget.TextView;

public final class StepTextUpdater implements Runnable {

    public final int step;
    public final TextView view;

    public StepTextUpdater(TextView view, int step) {
        this.step = step;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                view.setText(R.string.import_progress_step1_clear);
            } break;
                
            case 1: {
                view.setText(R.string.import_progress_step1_read);
            } break;
                
            case 2: {
                view.setText(R.string.import_progress_step2_add);
            } break;
                
            default: {
                view.setText(R.string.import_progress_step3_save);
            } break;
        }
    }
}
