/*
 * Runs the auto-lock check each time a subclass resumes. Screens that implement LockableActivity
 * read the shared SessionManager state and the auto_lock_timer preference. They open LockActivity
 * once the time spent in the background reaches the configured delay. Any other BaseActivity that
 * resumes marks the session unlocked.
 */
package com.garvira.password.saver.pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "AutoLockSystem";

    @Override
    public void onResume() {
        super.onResume();
        if (this instanceof LockableActivity) {
            SessionManager sessionManager = SessionManager.getInstance();
            Log.d(TAG, "--- Checking if lock is needed ---");

            // If the session is already locked, there is nothing to lock again.
            if (!sessionManager.unlocked) {
                Log.d(TAG, "Lock check aborted: Session is not unlocked.");
                return;
            }

            SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
            long autoLockDelayMs;
            // The delay is stored as a string in the "data" preferences with a default of "0"; a
            // non-numeric string or a non-string value falls back to 0, so any time away locks.
            try {
                String delayStr = prefs.getString("auto_lock_timer", "0");
                autoLockDelayMs = Long.parseLong(delayStr);
            } catch (NumberFormatException | ClassCastException e) {
                Log.e(TAG, "Could not parse auto_lock_timer value. Defaulting to 0 (Immediate).", e);
                autoLockDelayMs = 0;
            }

            Log.d(TAG, "Lock delay setting: " + autoLockDelayMs + "ms");

            // A negative delay turns auto-lock off.
            if (autoLockDelayMs < 0) {
                Log.d(TAG, "Auto-lock is set to 'Never'. Not locking.");
                return;
            }

            long backgroundTimestamp = sessionManager.backgroundTimestamp;
            // A timestamp of 0 means no background time has been recorded, so there is nothing to
            // measure.
            if (backgroundTimestamp == 0) {
                Log.d(TAG, "backgroundTimestamp is 0. App might be starting for the first time. Not locking.");
                return;
            }

            long elapsedTime = System.currentTimeMillis() - backgroundTimestamp;
            Log.d(TAG, "Time elapsed in background: " + elapsedTime + "ms");

            // Example: with a 30000 ms delay, a background timestamp of 1000 and a resume at
            // 46000, elapsed is 45000 and the screen locks. The timestamp is cleared so that a
            // later resume after unlocking does not measure from this old time.
            if (elapsedTime >= autoLockDelayMs) {
                Log.d(TAG, "Lock time has passed. SHOWING LOCK SCREEN.");
                sessionManager.unlocked = false;
                sessionManager.backgroundTimestamp = 0L;
                Intent intent = new Intent(BaseActivity.this, LockActivity.class);
                startActivity(intent);
            } else {
                Log.d(TAG, "Lock time has not passed yet. Not locking.");
            }
        } else {
            SessionManager.getInstance().unlock();
        }
    }
}
