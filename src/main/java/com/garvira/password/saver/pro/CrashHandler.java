/*
 * Uncaught exception handler that logs the throwable, tries to open DebugActivity with the stack
 * trace and a crash flag, and then ends the process.
 */
package com.garvira.password.saver.pro;

import android.content.Intent;
import android.os.Process;
import android.util.Log;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("PasswordSaverApp", "FATAL UNCAUGHT EXCEPTION: A critical error occurred.", throwable);
        try {
            Intent intent = new Intent(AmeerMuawiyaApplication.context, DebugActivity.class);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK drops the existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String stackTrace = Log.getStackTraceString(throwable);
            intent.putExtra("error", stackTrace);
            intent.putExtra("crash", true);
            AmeerMuawiyaApplication.context.startActivity(intent);
        } catch (Exception e) {
            Log.e("PasswordSaverApp", "CRITICAL: Error inside the crash handler itself.", e);
        } finally {
            // This runs in finally, so the process is killed and exits with status 10 even when
            // launching the debug screen threw.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
