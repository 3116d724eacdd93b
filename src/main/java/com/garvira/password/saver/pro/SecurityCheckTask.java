/*
 * Runnable that calls one static SecurityCheckFragment step on the held fragment, chosen by mode.
 * Mode 0 continues to the online scan, 1 runs the offline scan, 2 displays the online results and
 * 3 resets to the initial state. Any other value runs the online vulnerability check, and each run
 * performs exactly one step.
 */
package com.garvira.password.saver.pro;

public final class SecurityCheckTask implements Runnable {
    public final int mode;

    public final SecurityCheckFragment fragment;

    public SecurityCheckTask(SecurityCheckFragment securityCheckFragment, int mode) {
        this.mode = mode;
        this.fragment = securityCheckFragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                SecurityCheckFragment.callContinueToOnlineScan(this.fragment);
                break;
            case 1:
                SecurityCheckFragment.runOfflineScan(this.fragment);
                break;
            case 2:
                SecurityCheckFragment.displayOnlineScanResults(this.fragment);
                break;
            case 3:
                SecurityCheckFragment.callResetToInitialState(this.fragment);
                break;
            default:
                SecurityCheckFragment.runOnlineVulnerabilityCheck(this.fragment);
                break;
        }
    }
}
