/*
 * Packages a deferred static call as a Runnable: a target and two arguments, with the action code
 * in run() choosing which call they go to. All fields are final and set once, so the object can be
 * built in one place and run later elsewhere. Each argument is cast only at run time, to the type
 * its action expects.
 */
package com.garvira.password.saver.pro;

import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class DeferredActionRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Object secondArg;
    public final Object firstArg;

    /**
     * Shortcut for the list-commit callback built by HomeFragment: the action is fixed at 3, so
     * run() passes the old and new lists to notifyAdapterChanges.
     */
    public DeferredActionRunnable(HomeFragment fragment, List oldList, ArrayList newList) {
        this.action = 3;
        this.target = fragment;
        this.firstArg = oldList;
        this.secondArg = newList;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                // Codes other than 0 to 3 land here and expect a DatabaseReference as the first
                // argument and a CountDownLatch as the second.
                NotificationWorker.loadFromReference((NotificationWorker)this.target, (DatabaseReference)this.firstArg, (CountDownLatch)this.secondArg);
                break;
            }
            case 3: {
                HomeFragment.notifyAdapterChanges((HomeFragment)this.target, (List)this.firstArg, (ArrayList)this.secondArg);
                break;
            }
            case 2: {
                FirebaseSyncManager.writeUserStats((FirebaseSyncManager)this.target, (SharedPreferences)this.firstArg, (FirebaseUser)this.secondArg);
                break;
            }
            case 1: {
                SecurityCheckFragment.applyTrueDuplicateFix((SecurityCheckFragment)this.target, (ArrayList)this.firstArg, (TrueDuplicateGroup)this.secondArg);
                break;
            }
            case 0: {
                // As the last case, this needs no break; control leaves the switch after the call.
                SecurityCheckFragment.applyInconsistentNameFix((SecurityCheckFragment)this.target, (ArrayList)this.firstArg, (InconsistentNameGroup)this.secondArg);
            }
        }
    }

    /**
     * General constructor; the caller must pair the action with a target and arguments of the
     * types that case casts to.
     */
    public DeferredActionRunnable(Object target, Object firstArg, Object secondArg, int action) {
        this.action = action;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
}
