/*
 * Runs SecurityCheckFragment in a bare FragmentActivity against eight saved entries written to the
 * "data" preferences. Breached-password lookups are answered by a local RangeServer, whose address
 * is passed through the system property pwned.range.url. Each test starts a scan through its
 * button and waits with waitUntil, which polls on real time while advancing the main looper,
 * because the scan runs on an executor and reports back to the main thread. Results are read as
 * the joined texts of each visible result row, and edits are checked by parsing "listmap" back
 * with Gson. Connectivity is switched through the ConnectivityManager shadow.
 */
package com.garvira.password.saver.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import rangeservice.RangeServer;

/**
 * The security check of SecurityCheckFragment, on saved entries holding a short password, one
 * password used twice, an exact duplicate, two spellings of one title and a breached password (answered
 * by the range service stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {
    /**
     * Listed in the server's breached set and given only to the Shop entry, so exactly one
     * breached finding is expected.
     */
    private static final String BREACHED = "breached-pass-123";

    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private RangeServer rangeServer;
    private SharedPreferences data;
    /**
     * Controller of the current host activity; open() replaces it, so each reopen builds a new
     * fragment that must restore its state.
     */
    private ActivityController<FragmentActivity> host;

    @Before
    public void setUp() {
        // The server is given the passwords it reports as breached, and start() returns the
        // address published for the scan.
        rangeServer = new RangeServer(Arrays.asList(BREACHED, "password123"));
        System.setProperty("pwned.range.url", rangeServer.start());
        data = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
        // Entry order matters to later index checks. Entry 0 has the short password, 1 and 2 share
        // a password, 3 and 4 are exact copies, 5 and 6 spell one name two ways, and 7 holds the
        // breached password.
        data.edit().putString("listmap", new Gson().toJson(Arrays.asList(
                entry("GitHub", "a@x.com", "short1", ""),
                entry("Mail", "b@x.com", "Shared#Pass1", ""),
                entry("Bank", "c@x.com", "Shared#Pass1", ""),
                entry("Netflix", "d@x.com", "Netflix#2024pw", "kids"),
                entry("Netflix", "d@x.com", "Netflix#2024pw", "kids"),
                entry("Twitter", "e1@x.com", "Tw1tter#Secure", ""),
                entry("twitter.com", "e2@x.com", "Tw2tter#Secure", ""),
                entry("Shop", "f@x.com", BREACHED, "")))).commit();
        // Online before the fragment opens, so scans in most tests reach the server.
        setOnline(true);
        open();
    }

    @After
    public void tearDown() {
        rangeServer.stop();
        // Clearing the property keeps the stopped server's address out of later tests.
        System.clearProperty("pwned.range.url");
    }

    @Test
    public void scanReportsEachIssueScoresAndKeepsResultsUntilCleared() {
        scan();
        List<String> rows = rows();
        // Five group headers plus seven entry rows. The two copies share one reused row, so three
        // entries are listed as reused.
        assertEquals(12, rows.size());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(
                "Inconsistent Names (1 groups)",
                "Standardize to twitter.com | Affects: 'twitter.com', 'Twitter' | Inconsistent name: 2 entries",
                "Duplicate Entries (1 groups)",
                "Netflix | d@x.com | Duplicate: 2 entries",
                "Breached password (1)",
                "Shop | f@x.com | Breached password",
                "Reused password (3)",
                "Mail | b@x.com | Reused password",
                "Bank | c@x.com | Reused password",
                "Netflix | d@x.com | Reused password",
                "Weak password (1)",
                "GitHub | a@x.com | Weak password")));
        // 5 of the 8 entries (the exact copy counts once) have a finding: 37 %, high risk
        assertEquals("37", text(R.id.text_final_score_percentage));
        assertEquals(string(R.string.security_advice_high_risk), text(R.id.text_security_advice));
        assertTrue(view(R.id.button_fix_all_issues).isShown());
        assertFalse(view(R.id.text_offline_warning).isShown());

        // Destroying the host and opening a new fragment checks that stored results come back with
        // the same rows and score.
        host.pause().stop().destroy();
        open();
        assertTrue(view(R.id.layout_results_state).isShown());
        assertEquals(rows, rows());
        assertEquals("37", text(R.id.text_final_score_percentage));

        // Clearing removes the stored results and returns to the initial layout.
        click(R.id.button_clear_results);
        assertEquals("Scan results cleared.", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.layout_initial_state).isShown());
        assertFalse(view(R.id.layout_results_state).isShown());
        assertFalse(data.contains("last_scan_results"));
    }

    @Test
    public void offlineScanPausesOffersOfflineResultsAndResumesWhenOnline() {
        // With no active network the scan halts with a status message, offers offline results and
        // hides the stop button.
        setOnline(false);
        click(R.id.button_start_scan);
        waitUntil(() -> view(R.id.text_internet_status).isShown());
        assertEquals("Internet connection lost", text(R.id.text_scan_status));
        assertTrue(view(R.id.button_show_offline_results).isShown());
        assertFalse(view(R.id.button_stop_scan).isShown());

        // Offline results still find weak passwords but have no breached group, and they mark the
        // stored results as offline.
        click(R.id.button_show_offline_results);
        assertTrue(view(R.id.text_offline_warning).isShown());
        assertTrue(rows().contains("Weak password (1)"));
        assertFalse(rows().contains("Breached password (1)"));
        assertTrue(data.getBoolean("is_offline_scan", false));

        // A second offline start pauses again. Going online and sending CONNECTIVITY_ACTION
        // resumes it, and the finished results then include the breach and clear the offline flag.
        click(R.id.button_start_scan);
        waitUntil(() -> view(R.id.text_internet_status).isShown());
        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> view(R.id.layout_results_state).isShown());
        assertTrue(rows().contains("Shop | f@x.com | Breached password"));
        assertFalse(view(R.id.text_offline_warning).isShown());
        assertFalse(data.getBoolean("is_offline_scan", true));
    }

    @Test
    public void stopEndsARunningScan() {
        // The layout is checked right after the click, while the scan's worker may still be
        // running.
        click(R.id.button_start_scan);
        assertTrue(view(R.id.layout_scanning).isShown());
        click(R.id.button_stop_scan);
        assertTrue(view(R.id.layout_initial_state).isShown());
        // the stopped scan's worker has ended, and whatever it left for the main thread has run
        waitUntil(() -> ((ExecutorService) ReflectionHelpers.getStaticField(SecurityCheckFragment.class, "executor")).isTerminated());
        assertFalse(view(R.id.layout_results_state).isShown());
        // The stopped scan neither shows nor stores results.
        assertFalse(data.contains("last_scan_results"));

        // the stopped scan no longer counts as running: a new one starts
        click(R.id.button_start_scan);
        assertTrue(view(R.id.layout_scanning).isShown());
        click(R.id.button_stop_scan);

        // leaving the screen ends a running scan too, and the next visit starts afresh
        click(R.id.button_start_scan);
        // The host is destroyed while the scan is still running.
        host.pause().stop().destroy();
        waitUntil(() -> ((ExecutorService) ReflectionHelpers.getStaticField(SecurityCheckFragment.class, "executor")).isTerminated());
        open();
        assertTrue(view(R.id.layout_initial_state).isShown());
    }

    @Test
    public void fixingOneNameGroupAndOneDuplicateGroupChangesTheEntries() {
        scan();
        // Tapping the name group row opens a confirmation dialog. Confirming renames entries 5 and
        // 6 to the suggested spelling and drops that group from the results.
        row("Standardize to twitter.com").performClick();
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Names standardized.".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, Object>> entries = listmap();
        assertEquals("twitter.com", entries.get(5).get("title"));
        assertEquals("twitter.com", entries.get(6).get("title"));
        assertFalse(rows().contains("Inconsistent Names (1 groups)"));

        // Merging the duplicate group keeps one copy at index 3. The list falls from 8 to 7
        // entries, and the renamed entries shift to indexes 4 and 5.
        row("Duplicate: 2 entries").performClick();
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Duplicates merged.".equals(ShadowToast.getTextOfLatestToast()));
        entries = listmap();
        assertEquals(7, entries.size());
        assertEquals(entry("Netflix", "d@x.com", "Netflix#2024pw", "kids"), entries.get(3));
        assertEquals("twitter.com", entries.get(4).get("title"));
        assertFalse(rows().contains("Duplicate Entries (1 groups)"));
        // With both fixable groups gone, the fix-all button hides even though breached, reused and
        // weak findings remain.
        assertFalse(view(R.id.button_fix_all_issues).isShown());
    }

    @Test
    public void fixAllStandardizesNamesAndRemovesDuplicates() {
        scan();
        // Fix all applies the same two changes in one step, then clears the stored results and
        // returns to the initial layout.
        click(R.id.button_fix_all_issues);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> view(R.id.layout_initial_state).isShown());
        // showedToast checks every toast shown, not only the latest one.
        assertTrue(ShadowToast.showedToast("All issues fixed."));
        List<Map<String, Object>> entries = listmap();
        assertEquals(7, entries.size());
        assertEquals(entry("Netflix", "d@x.com", "Netflix#2024pw", "kids"), entries.get(3));
        assertEquals("twitter.com", entries.get(4).get("title"));
        assertEquals("twitter.com", entries.get(5).get("title"));
        assertFalse(data.contains("last_scan_results"));
    }

    @Test
    public void tappingAResultEditsThatEntryAndTheNextScanShowsTheChange() {
        scan();
        // The weak row belongs to entry 0. Confirming its dialog starts CreateEditActivity for a
        // result, with "for" set to "edit" and "position" passed as the string "0".
        row("GitHub | a@x.com | Weak password").performClick();
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent edit = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        assertEquals(CreateEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("for"));
        assertEquals("0", edit.getStringExtra("position"));

        // The editor is built from that intent, so it edits and saves entry 0 in place.
        CreateEditActivity editor = Robolectric.buildActivity(CreateEditActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.edittext_password)).setText("Much#Longer2025");
        editor.findViewById(R.id.fab_save).performClick();
        idle();
        assertEquals("Much#Longer2025", listmap().get(0).get("password"));

        // The new, longer password no longer counts as weak, so the rescan has no weak group.
        scan();
        assertFalse(rows().contains("Weak password (1)"));
        assertFalse(rows().contains("GitHub | a@x.com | Weak password"));
    }

    /**
     * Every entry carries the same nine keys with string values, so a map read back from "listmap"
     * by Gson can be compared whole with equals.
     */
    private static HashMap<String, Object> entry(String title, String account, String password, String note) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("title", title);
        entry.put("account", account);
        entry.put("username", "");
        entry.put("password", password);
        entry.put("website", "");
        entry.put("note", note);
        entry.put("date_time", "01 Jan 2025 10:00 AM");
        entry.put("iconType", "text");
        entry.put("iconValue", title);
        return entry;
    }

    private void open() {
        // setup() takes the host through create, start and resume. commitNow adds the fragment
        // synchronously, so its views exist when open() returns.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SecurityCheckFragment()).commitNow();
        idle();
    }

    private void scan() {
        click(R.id.button_start_scan);
        // Waits until the results layout shows, which these tests treat as the scan having
        // finished.
        waitUntil(() -> view(R.id.layout_results_state).isShown());
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is a null active network; online is a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void idle() {
        // idleFor advances the main looper's clock by 50 ms and runs every task due by then,
        // including tasks posted from the scan's worker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitUntil(BooleanSupplier done) {
        // A 30 s real-time limit, polled every 20 ms with idle() in between, because worker
        // results only reach the views once the main looper runs.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private View view(int id) {
        return host.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private List<Map<String, Object>> listmap() {
        // The "[]" default gives an empty list when the key is missing, as after clearing results.
        return new Gson().fromJson(data.getString("listmap", "[]"), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    /** The texts of each result row, " | " between the texts of one row. */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) view(R.id.recyclerview_security_results);
        List<String> rows = new ArrayList<>();
        // Reads the rows currently attached as children of the list, in their child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private View row(String text) {
        RecyclerView list = (RecyclerView) view(R.id.recyclerview_security_results);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first row whose joined text contains the given text, so a fragment such
            // as "Duplicate: 2 entries" is enough.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no row " + text + " in " + rows());
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.append(texts.length() > 0 ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }
}
