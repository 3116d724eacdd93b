/*
 * Wraps one deferred call as a Runnable: the constructor stores a target object and an action
 * code, and run() casts the target to the type that code implies and invokes one callback on it. A
 * target that doesn't match its code fails with a ClassCastException only when run() executes, not
 * when the object is built.
 */
package com.garvira.password.saver.pro;

import android.view.View;
import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import java.util.concurrent.CountDownLatch;

public final class CallbackRunnable implements Runnable {
    public final int action;
    public final Object target;

    public CallbackRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Codes 0 to 4 each pick a case; every other code, negatives included, falls to the
        // default branch, which treats the target as a ViewActivity.
        switch (this.action) {
            default: {
                ViewActivity.showKeyboard((ViewActivity)this.target);
                break;
            }
            case 0: {
                ((FirebaseSyncManager.RestoreListener)this.target).onSuccess();
                break;
            }
            case 1: {
                ((FirebaseSyncManager.SyncListener)this.target).onSuccess();
                break;
            }
            case 2: {
                ((CountDownLatch)this.target).countDown();
                break;
            }
            case 3: {
                // Action 3 expects a receiver whose host is a SecurityCheckFragment. The screen is
                // reset to its loading state, with the no-internet and results views hidden,
                // before the check restarts, so old results never show while the new check runs.
                SecurityCheckFragment fragment = (SecurityCheckFragment)((receivers.FragmentBroadcastReceiver)this.target).host;
                Toast.makeText(fragment.getContext(), R.string.toast_internet_reconnected, Toast.LENGTH_SHORT).show();
                SecurityCheckFragment.getNoInternetView(fragment).setVisibility(View.GONE);
                SecurityCheckFragment.getLoadingView(fragment).setVisibility(View.VISIBLE);
                SecurityCheckFragment.getResultsView(fragment).setVisibility(View.GONE);
                SecurityCheckFragment.startSecurityCheck(fragment);
                break;
            }
            case 4: {
                ((SwitchPreferenceCompat)this.target).setChecked(false);
                break;
            }
        }
    }
}
