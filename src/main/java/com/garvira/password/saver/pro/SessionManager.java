/*
 * Holds the lock state in one lazily created shared instance. getInstance is synchronized, so
 * concurrent first calls through it create only one instance. unlock marks the session unlocked,
 * sets unlockTime to zero and logs the change.
 */
package com.garvira.password.saver.pro;

import android.util.Log;

public final class SessionManager {

    public static SessionManager instance;

    public boolean unlocked;
    public long unlockTime;
    public long backgroundTimestamp;

    public synchronized static SessionManager getInstance() {
        if (instance == null) {
            SessionManager sm = new SessionManager();
            sm.unlocked = false;
            sm.unlockTime = 0L;
            instance = sm;
        }
        return instance;
    }

    public void unlock() {
        this.unlocked = true;
        this.unlockTime = 0;
        Log.d("AutoLockSystem", "Session has been unlocked.");
    }
}
