/*
 * Drives the about and crash-report screens under Robolectric by clicking their buttons and
 * reading the intents they start. The about test checks the version text, a view link and a
 * feedback mail. The debug test passes a crash string through the launching intent and checks the
 * mail and link forms of the report. It then turns the restart's process exit into an exception,
 * so the restart intent can still be inspected afterwards.
 */
package com.garvira.password.saver.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AboutDebugTest {

    /**
     * Clicks the button and returns the next intent queued as started, or null if the click
     * started none; each call consumes one queued intent.
     */
    private static Intent started(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLinkAndFeedbackMail() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before they are read.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line must be the format string filled with the version name 1.0.
        assertEquals(about.getString(R.string.about_app_version_format, "1.0"),
                ((TextView) about.findViewById(R.id.text_app_version)).getText().toString());

        Intent link = started(about, R.id.button_whatsapp);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://wa.me/"));

        // The click starts a chooser, so the mail intent itself is read from the chooser's
        // EXTRA_INTENT extra.
        Intent mail = started(about, R.id.button_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(about.getString(R.string.email_subject_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void debugShowsTheCrashReportSendsItAndRestartsTheApp() {
        // The crash text reaches DebugActivity only through the "error" extra of its launching
        // intent.
        Intent crash = new Intent().putExtra("error", "java.lang.IllegalStateException: boom");
        Activity debug = Robolectric.buildActivity(DebugActivity.class, crash).setup().get();
        assertEquals("java.lang.IllegalStateException: boom",
                ((TextView) debug.findViewById(R.id.text_view_error_log)).getText().toString());

        Intent mail = started(debug, R.id.button_send_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report must open with the header and end with the error log section followed by the
        // exact crash text.
        assertTrue(report.startsWith("--- CRASH REPORT ---"));
        assertTrue(report.endsWith("--- Error Log ---\njava.lang.IllegalStateException: boom"));

        Intent whatsApp = started(debug, R.id.button_send_whatsapp);
        // The same report goes into the link's text query, URL-encoded so that spaces become plus
        // signs.
        assertTrue(whatsApp.getDataString().startsWith("https://wa.me/+15555550100?text=---+CRASH+REPORT"));

        // Restart ends the process with System.exit; stop it there so the test can look at what it started.
        SecurityManager previous = System.getSecurityManager();
        // checkExit turns the exit into an exception that escapes performClick; checkPermission is
        // empty so every other check passes, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            debug.findViewById(R.id.button_restart_app).performClick();
            // Reached only if the click returns without trying to exit.
            fail("the app was not restarted");
        } catch (SecurityException expected) {
            // Status 0 is the restart's exit code, unlike the crash handler in AuthFlowTest, which
            // exits with 10.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so that later tests run without the exit trap.
            System.setSecurityManager(previous);
        }
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must carry the clear-task flag, so no earlier screen stays on the back
        // stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
