/*
 * Wraps the outcome of a fix-all run as a Runnable. Kind 0 calls onFixAllSucceeded and any other
 * kind calls onFixAllFailed, each passing the fragment and the AlertDialog captured at
 * construction.
 */
package com.garvira.password.saver.pro;

import androidx.appcompat.app.AlertDialog;

public final class SecurityCheckRunnable implements Runnable {

    public final int kind;
    public final SecurityCheckFragment fragment;
    public final AlertDialog dialog;

    public SecurityCheckRunnable(SecurityCheckFragment fragment, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                SecurityCheckFragment.onFixAllSucceeded(fragment, dialog);
                break;
            default:
                SecurityCheckFragment.onFixAllFailed(fragment, dialog);
                break;
        }
    }
}
