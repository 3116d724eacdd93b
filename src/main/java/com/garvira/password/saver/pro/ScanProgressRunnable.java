/*
 * Carries two int values to SecurityCheckFragment when run: action 0 passes them to
 * updateProgress, and any other action passes them to updateCounts. Final fields hold a snapshot
 * of both numbers, so later changes at the caller don't affect a call already queued.
 */
package com.garvira.password.saver.pro;

public final class ScanProgressRunnable implements Runnable {
    public final int action;
    public final SecurityCheckFragment fragment;
    public final int firstValue;
    public final int secondValue;

    public ScanProgressRunnable(SecurityCheckFragment securityCheckFragment, int firstValue, int secondValue, int action) {
        this.action = action;
        this.fragment = securityCheckFragment;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                SecurityCheckFragment.updateCounts(this.fragment, this.firstValue, this.secondValue);
                break;
            }
            // As the last case, this needs no break.
            case 0: {
                SecurityCheckFragment.updateProgress(this.fragment, this.firstValue, this.secondValue);
            }
        }
    }
}
