/*
 * Shows the app's about screen. It lays the layout edge to edge behind transparent system bars and
 * pads the app bar and scroll content so they clear those bars. It then fills in the version text
 * and wires up the toolbar and two contact buttons. onCreate must set the content view before
 * initialize runs, because initialize looks its views up by id. Each contact button fires an
 * outgoing intent and shows a short toast when no activity can handle it.
 */
package com.garvira.password.saver.pro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.EdgeToEdge;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.about);
        // ================= Insets =================
        Window window = getWindow();
        // With decor fitting off and both bars transparent, the layout draws under the system
        // bars, so the listeners below must add the padding those bars would otherwise take.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        View root = window.getDecorView();
        // The decor view's listener hands the insets back unchanged, so they are not consumed here
        // and still reach the app bar and scroll view listeners.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> insets);

        // Only the status bar height goes on top, and the app bar's left, right and bottom padding
        // are reset to zero; for example, a 24 px status bar gives padding (0, 24, 0, 0).
        ViewCompat.setOnApplyWindowInsetsListener(
                (AppBarLayout) findViewById(R.id.app_bar_layout), (v, insets) -> {
                    int top = insets
                            .getInsets(WindowInsetsCompat.Type.statusBars())
                            .top;
                    v.setPadding(0, top, 0, 0);
                    return insets;
                }
        );

        // The scroll view keeps its own left, top and right padding and takes the system bars'
        // bottom inset, so its last item can scroll clear of the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(
                (NestedScrollView) findViewById(R.id.nested_scroll_view), (v, insets) -> {
                    int bottom = insets
                            .getInsets(WindowInsetsCompat.Type.systemBars())
                            .bottom;
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
                    return insets;
                }
        );

        initialize();
    }

    /**
     * Sets the toolbar as the action bar with an up arrow, writes the version line and attaches
     * the click handlers; it expects the about layout to be inflated already.
     */
    private void initialize() {
        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, hence the guard; taps on the up arrow are handled
        // by the navigation listener below, which calls goBack.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
        }
        toolbar.setNavigationOnClickListener(v -> goBack(v));

        // App version
        TextView versionText = findViewById(R.id.text_app_version);
        MaterialButton whatsAppButton = findViewById(R.id.button_whatsapp);
        MaterialButton emailButton = findViewById(R.id.button_email);

        // The version is this package's PackageInfo.versionName inserted into
        // about_app_version_format; if the lookup throws NameNotFoundException, the stack trace is
        // printed and a not-found message is shown instead.
        try {
            PackageInfo pInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionText.setText(getString(R.string.about_app_version_format, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionText.setText(getString(R.string.about_app_version_not_found));
        }

        whatsAppButton.setOnClickListener(v -> launchWhatsApp(v));
        emailButton.setOnClickListener(v -> sendFeedbackEmail(v));
    }

    /**
     * Ignores the clicked view and runs the activity's normal back handling.
     */
    private void goBack(View v) {
        onBackPressed();
    }

    /**
     * Opens the fixed https link with ACTION_VIEW and lets the system choose the handler; when
     * nothing matches, startActivity throws ActivityNotFoundException and a toast appears instead
     * of a crash.
     */
    private void launchWhatsApp(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://wa.me/qr/EXAMPLEQRCODE0"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    getString(R.string.toast_whatsapp_not_installed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A bare mailto: URI with ACTION_SENDTO limits matches to apps that handle mailto. The
     * recipient goes in as a one-element EXTRA_EMAIL array, alongside a localized subject. The
     * intent is wrapped in a chooser, and an ActivityNotFoundException from starting it produces a
     * toast.
     */
    private void sendFeedbackEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.email_subject_feedback));

        try {
            startActivity(Intent.createChooser(intent,
                    getString(R.string.email_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    getString(R.string.toast_no_email_clients),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
