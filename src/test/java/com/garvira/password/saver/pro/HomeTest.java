/*
 * Drives HomeActivity under Robolectric and checks its category list. Entries are seeded as JSON
 * under the "listmap" key of the "data" preferences, and the list is read from the adapter's
 * current list rather than from drawn views. Each test seeds entries, starts Home through start(),
 * and acts through menu items, row buttons or the bottom navigation. It then waits with idle() or
 * the polling assertNames. Update checks read an "update" node that putUpdate writes to
 * FirebaseDatabase and compare it with the installed version code. setUp marks both permission
 * prompts as already granted, so only the permission test sees them.
 */
package com.garvira.password.saver.pro;

import static com.garvira.password.saver.pro.TestSupport.idle;
import static com.garvira.password.saver.pro.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The home screen lists categories, searches, sorts, pins, switches pages and checks for updates. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The application context, used for preferences, system services and package info.
     */
    private Context app;
    /**
     * The "data" preferences file that seed writes entries into and that the sort test reads back
     * after a restart.
     */
    private SharedPreferences data;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is on disk before any activity starts and
        // also survives the cache reset in restart.
        data.edit().putBoolean("auto_backup_enabled", false).commit();
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
        // Both permission prompts already answered, so the start goes straight to the update check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void groupsByTitleIgnoringCaseWithCountsAndIcons() {
        // Two spellings of one title collapse into one row: the expected list has no separate
        // "mail" row, and Mail counts 2 entries. Bank, seeded last, still sorts first by name.
        seed("Mail", "a@x", "01 Jan 2024 10:00 AM", "mail", "b@x", "02 Jan 2024 10:00 AM", "Bank", "c@x", "03 Jan 2024 10:00 AM");
        HomeActivity a = start().get();
        assertNames(a, "Bank", "Mail");
        View mail = row(a, 1);
        assertEquals("Mail", text(mail, R.id.text_category_title));
        // Plural and singular wording: a count of 2 gives "2 accounts", and a count of 1 gives "1
        // account" on the Bank row at position 0.
        assertEquals("2 accounts", text(mail, R.id.text_account_count));
        assertEquals("M", text(mail, R.id.category_icon_text));
        assertEquals("1 account", text(row(a, 0), R.id.text_account_count));
    }

    @Test
    public void searchNarrowsByNameOrAccountAndNoMatchLeavesTheListEmpty() {
        seed("Mail", "alice@x", "01 Jan 2024 10:00 AM", "Bank", "bob@x", "01 Jan 2024 10:00 AM", "Shop", "carol@x", "01 Jan 2024 10:00 AM");
        HomeActivity a = start().get();
        // Opening search shows a separate search toolbar, checked before any query is typed.
        shadowOf(a).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_toolbar).getVisibility());
        // "BAN" matches the title Bank regardless of case. "carol" matches no title, only the
        // account carol@x, so Shop alone remains.
        search(a, "BAN");
        assertNames(a, "Bank");
        search(a, "carol");
        assertNames(a, "Shop");
        search(a, "nothing like it");
        assertNames(a);
        // Clearing the query restores all three groups in name order.
        a.findViewById(R.id.button_clear_search).performClick();
        idle();
        assertNames(a, "Bank", "Mail", "Shop");
    }

    @Test
    public void sortByNameDateAndCountBothWaysIsKeptAfterRestart() {
        // The expected orders follow each group's latest date and its entry count. Latest dates
        // are Alpha 05 Jan 2024, Beta 03 Jan 2024 and Gamma 09 Jan 2024 (its 2023 entry is older).
        // Counts are Alpha 1, Gamma 2 and Beta 3. Newest first gives Gamma, Alpha, Beta; largest
        // first gives Beta, Gamma, Alpha.
        seed("Alpha", "1", "05 Jan 2024 10:00 AM",
                "Beta", "1", "01 Jan 2024 10:00 AM", "Beta", "2", "02 Jan 2024 10:00 AM", "Beta", "3", "03 Jan 2024 10:00 AM",
                "Gamma", "1", "09 Jan 2024 10:00 AM", "Gamma", "2", "01 Jan 2023 10:00 AM");
        ActivityController<HomeActivity> home = start();
        HomeActivity a = home.get();
        assertNames(a, "Alpha", "Beta", "Gamma");
        sort(a, R.id.sort_by_date); // newest first
        assertNames(a, "Gamma", "Alpha", "Beta");
        sort(a, R.id.sort_by_count); // largest first
        assertNames(a, "Beta", "Gamma", "Alpha");
        // From here on every field yields the reverse of its earlier order: count runs smallest
        // first, name runs Gamma to Alpha, and the date order after the restart runs oldest first.
        sort(a, R.id.sort_order_ascending);
        assertNames(a, "Alpha", "Gamma", "Beta");
        sort(a, R.id.sort_by_name);
        assertNames(a, "Gamma", "Beta", "Alpha");
        sort(a, R.id.sort_by_date);
        // Destroying Home and starting a new one checks the stored choice, asserted below as
        // sort_by "date" with sort_ascending false.
        home.pause().stop().destroy();
        assertNames(start().get(), "Beta", "Alpha", "Gamma");
        assertEquals("date", data.getString("sort_by", null));
        assertFalse(data.getBoolean("sort_ascending", true));
    }

    @Test
    public void pinAndUnpinMoveCategoriesAndPinsStayAfterRestarts() throws Exception {
        // Without pins the order is Bank, Mail, Shop. Pinning Shop at row 2 moves it to the top.
        // Pinning Mail, now at row 2, puts it above Shop. Tapping row 0 again unpins Mail, which
        // falls back to its name place after Bank.
        seed("Bank", "1", "01 Jan 2024 10:00 AM", "Mail", "2", "01 Jan 2024 10:00 AM", "Shop", "3", "01 Jan 2024 10:00 AM");
        ActivityController<HomeActivity> home = start();
        pin(home.get(), 2);
        assertNames(home.get(), "Shop", "Bank", "Mail");
        pin(home.get(), 2);
        assertNames(home.get(), "Mail", "Shop", "Bank");
        pin(home.get(), 0);
        assertNames(home.get(), "Shop", "Bank", "Mail");
        // restart clears the preference cache, so the pins must come back from the file.
        home = restart(home);
        assertNames(home.get(), "Shop", "Bank", "Mail");
        // Pinning Bank at row 1 places it above the already pinned Shop, the same newest-pin-first
        // order seen with Mail.
        pin(home.get(), 1);
        assertNames(home.get(), "Bank", "Shop", "Mail");
        assertNames(restart(home).get(), "Bank", "Shop", "Mail");
    }

    @Test
    public void bottomNavigationSwitchesToTheSecurityPageAndBack() {
        seed("Bank", "1", "01 Jan 2024 10:00 AM");
        HomeActivity a = start().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        ViewPager2 pager = a.findViewById(R.id.view_pager);
        // Selecting the security tab moves the pager to page 1 and hides both the add button and
        // the search action; the home tab brings all three back.
        nav.setSelectedItemId(R.id.nav_security);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, a.findViewById(R.id.fab_add).getVisibility());
        assertFalse(menu(a).findItem(R.id.action_search).isVisible());
        nav.setSelectedItemId(R.id.nav_home);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_add).getVisibility());
        assertTrue(menu(a).findItem(R.id.action_search).isVisible());
    }

    @Test
    public void entrySavedFromTheAddButtonShowsUpWithoutAResume() {
        seed("Bank", "1", "01 Jan 2024 10:00 AM");
        ActivityController<HomeActivity> home = start();
        // The add button's intent is captured from the shadow instead of being launched. Home is
        // then paused and stopped and never resumed, so the new row has to arrive while Home is
        // stopped.
        home.get().findViewById(R.id.fab_add).performClick();
        Intent add = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        // setup() creates, starts and resumes the editor with the intent Home produced.
        CreateEditActivity edit = Robolectric.buildActivity(CreateEditActivity.class, add).setup().get();
        ((TextView) edit.findViewById(R.id.edittext_title)).setText("Zoo");
        ((TextView) edit.findViewById(R.id.edittext_account)).setText("keeper@zoo");
        ((TextView) edit.findViewById(R.id.edittext_password)).setText("Pw!12345");
        edit.findViewById(R.id.fab_save).performClick();
        idle();
        assertNames(home.get(), "Bank", "Zoo");
    }

    @Test
    public void automaticCheckShowsTheUpdateDialogAndOpensItsLink() throws Exception {
        // A code one above the installed one counts as newer, so the automatic check on start
        // shows the dialog with the seeded message and version name.
        putUpdate(installedVersion() + 1);
        HomeActivity a = start().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.dialog_update_description_format, "Faster sync", "9.0"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the seeded link through an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app", view.getDataString());
    }

    @Test
    public void manualCheckOfTheSameVersionSaysUpToDateAndAnAutomaticOneStaysSilent() throws Exception {
        // With the same code as installed, the automatic check shows neither a dialog nor a toast,
        // while the menu check reports the latest version.
        putUpdate(installedVersion());
        HomeActivity a = start().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(a).clickMenuItem(R.id.action_check_updates);
        idle();
        assertEquals(a.getString(R.string.toast_latest_version), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // setValue on the single child replaces only that field. A non-numeric versionCode makes
        // the manual check report a format error instead of an update.
        FirebaseDatabase.getInstance().getReference("update/versionCode").setValue("soon");
        idle();
        shadowOf(a).clickMenuItem(R.id.action_check_updates);
        idle();
        assertEquals(a.getString(R.string.toast_update_format_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionPromptsComeOneAfterTheOtherThenTheUpdateCheck() {
        // Both prompts are re-enabled here. 1_000_000 is far above the installed code, so an
        // update dialog is due once the prompts are dismissed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        putUpdate(1_000_000);
        start();
        AlertDialog notification = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notification Permission Required", title(notification));
        // Declining the notification prompt leads straight to the battery prompt, and declining
        // that leads to the update dialog.
        notification.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enable Background Notifications", title(battery));
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_update_title_default),
                title((AlertDialog) ShadowDialog.getLatestDialog()));
        // Declining still records when the battery prompt was shown.
        assertTrue(app.getSharedPreferences("PermissionPrefs", 0).contains("last_battery_dialog"));
    }

    // --- helpers ---

    /** Triples of title, account and date_time. */
    private void seed(String... fields) {
        // Each triple becomes one entry with an empty username and the password "pw" plus the
        // triple's start index, so three triples give pw0, pw3 and pw6.
        List<HashMap<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 3) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("title", fields[i]);
            item.put("account", fields[i + 1]);
            item.put("username", "");
            item.put("password", "pw" + i);
            item.put("date_time", fields[i + 2]);
            items.add(item);
        }
        // Stored as Gson JSON under "listmap" with commit(), so it is in place before start()
        // creates Home.
        data.edit().putString("listmap", new Gson().toJson(items)).commit();
    }

    /**
     * setValue on the "update" node replaces all of its children, so each call sets all four
     * fields together.
     */
    private static void putUpdate(long versionCode) {
        Map<String, Object> update = new HashMap<>();
        update.put("versionCode", versionCode);
        update.put("versionName", "9.0");
        update.put("message", "Faster sync");
        update.put("url", "https://example.com/app");
        FirebaseDatabase.getInstance().getReference("update").setValue(update);
        idle();
    }

    private ActivityController<HomeActivity> start() {
        // The logged-in extra is set to true. setup() takes Home through create, start and resume,
        // and idle() then runs the work it posted.
        Intent intent = new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_IS_LOGGED_IN, true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Closes Home and drops the cached preferences, so they are read from their files as in a new process. */
    private ActivityController<HomeActivity> restart(ActivityController<HomeActivity> home) throws Exception {
        home.pause().stop().destroy();
        // Pending apply() writes are flushed to disk first; otherwise the re-read could miss the
        // latest pin.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        // With the static cache cleared, the next getSharedPreferences call builds fresh instances
        // from the files.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        return start();
    }

    private static void pin(HomeActivity a, int position) {
        // Clicks the pin button of the row bound at that adapter position, then lets the click's
        // effects run.
        row(a, position).findViewById(R.id.button_pin).performClick();
        idle();
    }

    private static RecyclerView list(HomeActivity a) {
        return a.findViewById(R.id.recyclerview_categories);
    }

    private long installedVersion() throws Exception {
        // The installed version code that the update tests offset to produce a newer or an equal
        // update.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
    }

    private static View row(HomeActivity a, int position) {
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Menu menu(HomeActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** The list is diffed off the main thread, so the expected order may take a moment to arrive. */
    static void assertNames(HomeActivity a, String... expected) {
        // Polls up to 100 times, 20 ms apart, for about 2 s of real time. Each poll is followed by
        // idle() so results posted back to the main thread get delivered. The final assertEquals
        // reports the mismatch if the list never settles.
        for (int i = 0; i < 100 && !names(a).equals(Arrays.asList(expected)); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertEquals(Arrays.asList(expected), names(a));
    }

    private static List<String> names(HomeActivity a) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter's current list, so the check does not depend on which rows
        // are laid out.
        for (HomeFragment.PasswordCategory c : ((CategoryListAdapter) list(a).getAdapter()).getCurrentList()) {
            names.add(c.getName());
        }
        return names;
    }

    static void search(HomeActivity a, String query) {
        ((TextView) a.findViewById(R.id.edittext_search)).setText(query);
        idle();
    }

    private static void sort(HomeActivity a, int itemId) {
        // Sort options are plain menu items, clicked through the activity's shadow.
        shadowOf(a).clickMenuItem(itemId);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
