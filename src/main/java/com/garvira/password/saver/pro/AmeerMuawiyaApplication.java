package com.garvira.password.saver.pro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Keeps the application context for CrashHandler, installs CrashHandler, applies the saved theme, and records in
 * SessionManager when the last started screen stops, i.e. when the app goes to the background, until a screen is
 * resumed again.
 */
public class AmeerMuawiyaApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static Context context;

    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        registerActivityLifecycleCallbacks(this);
        // The saved theme, mapped as SettingsActivity maps it.
        String theme = getSharedPreferences("data", MODE_PRIVATE).getString("theme", "system");
        AppCompatDelegate.setDefaultNightMode("light".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO
                : "dark".equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            SessionManager.getInstance().backgroundTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        // Back in the app: BaseActivity has checked the lock on this screen, so the time away is spent.
        SessionManager.getInstance().backgroundTimestamp = 0L;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
