/*
 * Tests the settings screen under Robolectric, against the same "data" preferences the app reads.
 * setUp seeds those preferences with a salt, a PBKDF2-HMAC-SHA256 hash of MASTER and a one-entry
 * list. Each test calls start() to build SettingsActivity and find its fragment, then acts through
 * preference clicks, password dialogs and activity results. Work the fragment hands to its
 * executor only lands after idle(), so each helper that clicks ends with it. Assertions read back
 * the stored JSON list, toasts or started intents.
 */
package com.garvira.password.saver.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The password whose hash setUp stores; the tests expect entering it in a confirm dialog to
     * pass.
     */
    private static final String MASTER = "Master#1";
    /**
     * The one seeded entry. The first import CSV repeats its title, username and password, and the
     * export test expects it back with an empty url.
     */
    private static final String MAIL = "{\"title\":\"Mail\",\"account\":\"bob\",\"username\":\"bob\",\"password\":\"x1\"}";

    private SharedPreferences data;
    private SettingsActivity activity;
    private SettingsActivity.SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        byte[] salt = new byte[16];
        // 65536 iterations and a 256-bit key. Salt and hash are stored as Base64 without line
        // breaks, and commit() writes synchronously, so the activity sees them when it starts.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(MASTER.toCharArray(), salt, 65536, 256)).getEncoded();
        data.edit().putString("password_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("master_password_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
                .putString("listmap", "[" + MAIL + "]").commit();
    }

    private ActivityController<SettingsActivity> start() {
        // setup() runs create, start and resume, so the fragment is attached to settings_container
        // before it is looked up.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        return controller;
    }

    private void click(String key) {
        fragment.findPreference(key).performClick();
        idle();
    }

    /** Lets the fragment's executor finish, then runs what it posted to the main thread. */
    private void idle() {
        try {
            // Each round waits for an empty executor task, then drains the main looper. Three
            // rounds cover main-thread code that, once run, queues more executor work.
            for (int i = 0; i < 3; i++) {
                fragment.executor.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // A failed or interrupted wait becomes an AssertionError, so the test fails here and
            // callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Works only while a password dialog is the latest dialog: it fills that dialog's confirm
     * field and presses positive.
     */
    private void enterPassword(String password) {
        ((EditText) dialog().findViewById(R.id.edittext_password_confirm)).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private List<Map<String, String>> entries() {
        // With raw List.class, Gson builds each object as a string map, which is enough to read
        // fields. A missing "listmap" gives null.
        return new Gson().fromJson(data.getString("listmap", null), List.class);
    }

    private String text(int res) {
        return activity.getString(res);
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void importCsv(String csv) throws Exception {
        File file = File.createTempFile("passwords", ".csv");
        Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        click("import_passwords");
        // The import click must have started an activity for result, and it must be a document
        // picker.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker as if the user chose the temp file; idle() then lets the fragment
        // read and parse it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void themeRecreatesHomeBehindSettingsAndIsAppliedAtTheNextStart() {
        // Two entries, so the final search can show that Home's rebuilt list still filters.
        data.edit().putString("listmap", "[" + MAIL + ",{\"title\":\"Bank\",\"account\":\"alice\",\"password\":\"p\"}]")
                .commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                        .putExtra(HomeActivity.EXTRA_IS_LOGGED_IN, true)).setup();
        HomeActivity before = home.get();
        home.pause().stop();
        // values and modes are parallel arrays: each preference value must set the matching night
        // mode, and the loop ends on dark.
        String[] values = {"light", "system", "dark"};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_YES};
        for (int i = 0; i < values.length; i++) {
            ActivityController<SettingsActivity> controller = start();
            ListPreference theme = fragment.findPreference("theme");
            // The change listener is called first and the value is set only if it accepts, the way
            // a user's pick is applied.
            if (theme.callChangeListener(values[i])) theme.setValue(values[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
            controller.pause().stop().destroy();

            // A new process: no mode set until the Application applies the saved one.
            ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode",
                    AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            ((AmeerMuawiyaApplication) RuntimeEnvironment.getApplication()).onCreate();
            // Passing here means the Application restored the chosen mode from stored settings,
            // because the static field was just cleared.
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
        }
        // After the last pass (dark), restarting Home must give a new instance with a night
        // configuration. That shows it was recreated while behind settings.
        home.restart().resume();
        assertNotSame(before, home.get());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                home.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // "ban" must leave only Bank.
        HomeTest.search(home.get(), "ban");
        HomeTest.assertNames(home.get(), "Bank");
    }

    @Test
    public void turningScreenshotBlockingOffAsksForTheMasterPassword() {
        start();
        SwitchPreferenceCompat block = fragment.findPreference("prevent_screenshots");
        assertTrue(block.isChecked());

        click("prevent_screenshots");
        // A wrong password must keep the dialog open with the invalid-password error on its
        // layout, and leave the stored value unchanged.
        enterPassword("wrong");
        assertTrue(dialog().isShowing());
        assertEquals(text(R.string.toast_invalid_password),
                ((TextInputLayout) dialog().findViewById(R.id.text_input_layout_confirm)).getError().toString());
        assertTrue(data.getBoolean("prevent_screenshots", false));

        enterPassword(MASTER);
        assertFalse(block.isChecked());
        assertFalse(data.getBoolean("prevent_screenshots", true));

        // Turning blocking back on needs no password: one click stores true without any dialog
        // being answered.
        click("prevent_screenshots");
        assertTrue(data.getBoolean("prevent_screenshots", false));
    }

    @Test
    public void autoLockTimeIsKeptAndLockActivityFollowsIt() {
        start();
        ListPreference autoLock = fragment.findPreference("auto_lock_timer");
        // 60000 ms is one minute; the value is stored as a string.
        if (autoLock.callChangeListener("60000")) autoLock.setValue("60000");
        assertEquals("60000", data.getString("auto_lock_timer", null));

        SessionManager session = SessionManager.getInstance();
        session.unlock();
        // 10 seconds in the background is under the one-minute limit, so a starting screen must
        // launch nothing.
        session.backgroundTimestamp = System.currentTimeMillis() - 10_000;
        Activity screen = Robolectric.buildActivity(CreateEditActivity.class).setup().get();
        assertNull(shadowOf(screen).getNextStartedActivity());

        // 120 seconds exceeds 60000 ms, so the next screen to start must launch LockActivity.
        session.backgroundTimestamp = System.currentTimeMillis() - 120_000;
        screen = Robolectric.buildActivity(CreateEditActivity.class).setup().get();
        assertEquals(LockActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importMergesSkippingDuplicatesOrReplacesAll() throws Exception {
        start();
        // The Mail row matches the seeded entry, and Bank's quoted password contains a comma.
        importCsv("name,url,username,password,note\n"
                + "Mail,https://mail.com,bob,x1,\n"
                + "Bank,https://bank.com,alice,\"p,w2\",savings\n");
        assertEquals(activity.getString(R.string.dialog_duplicates_found_message, 2, 1),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE); // skip duplicates
        press(AlertDialog.BUTTON_POSITIVE); // merge
        // Skipping duplicates keeps one Mail and appends Bank after it. Bank's username column is
        // stored as account, its quoted password keeps the comma, and its note is kept.
        List<Map<String, String>> merged = entries();
        assertEquals(2, merged.size());
        assertEquals("Mail", merged.get(0).get("title"));
        assertEquals("Bank", merged.get(1).get("title"));
        assertEquals("p,w2", merged.get(1).get("password"));
        assertEquals("alice", merged.get(1).get("account"));
        assertEquals("savings", merged.get(1).get("note"));

        // One row that matches nothing, so the first dialog shown is the merge-or-replace choice.
        importCsv("name,url,username,password,note\nShop,https://shop.com,carol,pw3,\n");
        press(AlertDialog.BUTTON_NEGATIVE); // replace all
        List<Map<String, String>> replaced = entries();
        assertEquals(1, replaced.size());
        assertEquals("Shop", replaced.get(0).get("title"));
    }

    @Test
    public void importRefusesAFileThatIsNotAPasswordCsv() throws Exception {
        start();
        importCsv("just some notes\nnothing else\n");
        assertEquals(text(R.string.toast_invalid_file), ShadowToast.getTextOfLatestToast());
        assertEquals(1, entries().size());
    }

    @Test
    public void exportWritesEveryEntryToDownloadsAfterTheMasterPassword() throws Exception {
        // With an empty list the password is still asked first; only then does the
        // nothing-to-export toast show.
        data.edit().putString("listmap", "[]").commit();
        start();
        click("export_passwords");
        enterPassword(MASTER);
        assertEquals(text(R.string.toast_no_passwords_to_export), ShadowToast.getTextOfLatestToast());

        data.edit().putString("listmap", "[" + MAIL + ",{\"title\":\"Bank\",\"account\":\"alice\","
                + "\"password\":\"p,w2\",\"website\":\"https://bank.com\",\"note\":\"savings\"}]").commit();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        click("export_passwords");
        enterPassword(MASTER);
        // After the password a further dialog appears, and its positive button performs the
        // export.
        press(AlertDialog.BUTTON_POSITIVE); // export

        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        ContentValues saved = insert.getContentValues();
        // The name carries digit groups for year, month, day, hour and minute, so it is matched by
        // pattern rather than by a fixed time.
        assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                .matches("passwords-backup-\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.csv"));
        assertEquals("Download", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Mail has no website, so its url is empty; Bank has no username key, so its account alice
        // fills the username column. The password with a comma is quoted.
        assertEquals("name,url,username,password,note\nMail,,bob,x1,\n"
                + "Bank,https://bank.com,alice,\"p,w2\",savings\n", read(ContentUris.withAppendedId(insert.getUri(), 1)));
        assertEquals(text(R.string.toast_export_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearAllDataEmptiesTheListAfterTheMasterPassword() {
        start();
        click("clear_all_data");
        enterPassword(MASTER);
        // The stored list must parse as empty once the master password is accepted.
        assertTrue(entries().isEmpty());
        assertEquals(text(R.string.toast_data_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        start();
        click("about_app");
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
