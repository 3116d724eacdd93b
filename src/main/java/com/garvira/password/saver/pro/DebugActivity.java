/*
 * Crash screen that shows an error text passed in its launching intent and lets the user send it
 * as a report or restart the app. onCreate lays out an edge-to-edge window, attaches inset
 * listeners, and gives the toolbar and the three buttons DebugButtonClickListener instances with
 * modes 0 to 3. Each send path calls buildReport, which joins app details, device details and the
 * stored errorLog into one plain-text report. Restarting relaunches the launcher activity in a
 * fresh task and then ends the process.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.WeakHashMap;

import androidx.activity.EdgeToEdge;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

public class DebugActivity extends androidx.appcompat.app.AppCompatActivity {

    private static final String TAG = "DebugActivity";
    private static final String EMAIL_ADDRESS = "crash-reports@example.com";
    private static final String WHATSAPP_NUMBER = "+15555550100";

    /**
     * Stays in place when the intent has no "error" extra, and is both shown on screen and
     * appended as the last section of every report.
     */
    private String errorLog = "No error information available.";
    private TextView textViewErrorLog;

    /**
     * Builds the report anew on each send, with three headed sections in fixed order (app info,
     * device info, error log), each followed by a blank line.
     */
    private String buildReport() {
        StringBuilder builder = new StringBuilder();
        builder.append("--- CRASH REPORT ---\n\n");

        // App Info
        builder.append("--- App Info ---\n");
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
            builder.append("App Name: ").append(appName).append("\n");
            builder.append("Package Name: ").append(getPackageName()).append("\n");
            builder.append("Version Name: ").append(pInfo.versionName).append("\n");
            builder.append("Version Code: ").append(pInfo.versionCode).append("\n\n");
        } catch (PackageManager.NameNotFoundException e) {
            builder.append("Could not retrieve app info.\n\n");
            Log.e(TAG, "Error getting package info", e);
        }

        // Device Info
        builder.append("--- Device Info ---\n");
        builder.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        builder.append("Model: ").append(Build.MODEL).append("\n");
        builder.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
        builder.append("API Level: ").append(Build.VERSION.SDK_INT).append("\n\n");

        // Error Log
        builder.append("--- Error Log ---\n");
        builder.append(errorLog);

        return builder.toString();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        setContentView(R.layout.debug);

        // Content is drawn behind the now transparent status and navigation bars, so any padding
        // that keeps views clear of them has to come from inset handling.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        View decorView = getWindow().getDecorView();
        WindowInsetsListener decorHandler = new WindowInsetsListener(13);
        ViewCompat.setOnApplyWindowInsetsListener(decorView, decorHandler);

        View appBarLayout = findViewById(R.id.app_bar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, new WindowInsetsListener(14));

        View rootView = findViewById(R.id.nested_scroll_view);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new WindowInsetsListener(15));

        MaterialToolbar toolbar = findViewById(R.id.toolbar_debug);
        setSupportActionBar(toolbar);
        // getSupportActionBar may return null, so the up arrow is enabled only when the toolbar
        // was taken as the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
        }
        toolbar.setNavigationOnClickListener(new DebugButtonClickListener(this, 0));

        textViewErrorLog = findViewById(R.id.text_view_error_log);

        MaterialButton btnWhatsApp = findViewById(R.id.button_send_whatsapp);
        MaterialButton btnEmail = findViewById(R.id.button_send_email);
        MaterialButton btnRestart = findViewById(R.id.button_restart_app);

        // The extra is read before setText so the passed error is what appears; without it the
        // default message is shown.
        if (getIntent().hasExtra("error")) {
            errorLog = getIntent().getStringExtra("error");
        }
        textViewErrorLog.setText(errorLog);

        btnWhatsApp.setOnClickListener(new DebugButtonClickListener(this, 1));
        btnEmail.setOnClickListener(new DebugButtonClickListener(this, 2));
        btnRestart.setOnClickListener(new DebugButtonClickListener(this, 3));
    }

    /**
     * These public static entry points wrap private helpers. applyRootInsets leaves the view's
     * padding as it is and passes the insets on unchanged.
     */
    public static WindowInsetsCompat applyRootInsets(View view, WindowInsetsCompat insets) {
        return keepInsets(view, insets);
    }

    private static WindowInsetsCompat keepInsets(View view, WindowInsetsCompat insets) {
        return insets;
    }

    public static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        return padTopForSystemInset(view, insets);
    }

    // Replaces all padding with the top inset as top padding
    private static WindowInsetsCompat padTopForSystemInset(View view, WindowInsetsCompat insets) {
        // For example, a 63 px status bar gives padding (0, 63, 0, 0), and any left, right or
        // bottom padding from the layout is lost.
        view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
        return insets;
    }

    public static WindowInsetsCompat applyBottomInset(View view, WindowInsetsCompat insets) {
        return padBottomForSystemInset(view, insets);
    }

    // Keeps the other padding and sets the bottom inset as bottom padding
    private static WindowInsetsCompat padBottomForSystemInset(View view, WindowInsetsCompat insets) {
        // systemBars is used here, so a 48 px navigation bar gives bottom padding 48 while left,
        // top and right keep their current values.
        int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        return insets;
    }

    /**
     * The static bridges take the activity as a parameter so a listener that holds it can reach
     * the private handlers; the View argument is passed along but not read.
     */
    public static void onBackClick(DebugActivity activity, View v) {
        activity.handleBackClick(v);
    }

    private void handleBackClick(View v) {
        onBackPressed();
    }

    public static void onWhatsAppClick(DebugActivity activity, View v) {
        activity.handleWhatsAppClick(v);
    }

    private void handleWhatsAppClick(View v) {
        sendReportViaWhatsApp();
    }

    public static void onEmailClick(DebugActivity activity, View v) {
        activity.handleEmailClick(v);
    }

    private void handleEmailClick(View v) {
        sendReportViaEmail();
    }

    public static void onRestartClick(DebugActivity activity, View v) {
        activity.handleRestartClick(v);
    }

    private void handleRestartClick(View v) {
        restartApplication();
    }

    private void sendReportViaEmail() {
        String report = buildReport();
        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        String subject = "App Crash Report: " + appName;

        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps, while the
        // recipient, subject and report body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL_ADDRESS});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, report);

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.debug_choose_email_client)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.debug_no_email_client), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendReportViaWhatsApp() {
        String report = buildReport();

        // Encoding lets the multi-line report fit in one query parameter: for example "Model: X\n"
        // becomes "Model%3A+X%0A".
        try {
            // Encode the report to ensure it's safe for a URL
            String encodedReport = URLEncoder.encode(report, "UTF-8");

            // Construct the WhatsApp URI
            String url = "https://wa.me/" + WHATSAPP_NUMBER + "?text=" + encodedReport;

            // Open the URI
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UTF-8 encoding not supported.", e);
            Toast.makeText(this, "Error preparing the report.", Toast.LENGTH_SHORT).show();
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e(TAG, "No WhatsApp client found.", ex);
            Toast.makeText(this, getString(R.string.debug_whatsapp_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    private void restartApplication() {
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity, which
        // leads to the toast branch.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // makeRestartActivityTask clears the existing task and starts the launcher activity as
            // its new root. startActivity has to run before System.exit(0), because exiting first
            // would end the process with nothing relaunched.
            Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
            context.startActivity(mainIntent);
            System.exit(0);
        } else {
            Toast.makeText(this, "Could not restart the application.", Toast.LENGTH_SHORT).show();
        }
    }
}
