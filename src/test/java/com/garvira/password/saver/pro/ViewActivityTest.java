/*
 * Tests the screen listing one category's entries, reached the way a user reaches it: openMail
 * starts Home, taps the Mail row and builds ViewActivity from the intent Home started. setUp seeds
 * three entries in the "data" preferences: "Mail", "Bank" and lowercase "mail". The tests expect
 * the two Mail entries under one category. Row helpers address items by adapter position and idle
 * the main looper after each click. The stored JSON list, read through saved(), is what deletions
 * and edits are checked against.
 */
package com.garvira.password.saver.pro;

import static com.garvira.password.saver.pro.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A category's entries in ViewActivity, opened from Home. */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

    private Context app;
    private SharedPreferences data;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Auto backup is turned off, Firebase test state is reset, and the notification and
        // battery settings are granted before Home starts.
        data.edit().putBoolean("auto_backup_enabled", false).commit();
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        List<HashMap<String, Object>> items = new ArrayList<>();
        items.add(entry("Mail", "b@mail", "", "pw-b", "01 Jan 2024 10:00 AM"));
        items.add(entry("Bank", "c@bank", "", "pw-c", "01 Jan 2024 10:00 AM"));
        // Stored after b@mail but with a later date, and the only entry with a username; several
        // tests rely on both.
        items.add(entry("mail", "a@mail", "al", "pw-a", "02 Jan 2024 10:00 AM"));
        data.edit().putString("listmap", new Gson().toJson(items)).commit();
    }

    @Test
    public void entriesOpenMaskedAndCanBeRevealedCopiedAndShared() {
        ViewActivity v = openMail();
        // The category title is "Mail" although one of its two entries is titled "mail".
        assertEquals("Mail", v.getSupportActionBar().getTitle().toString());
        assertEquals(2, rows(v).getAdapter().getItemCount());
        String masked = v.getString(R.string.text_password_masked);
        // Row 0 is a@mail, shown ahead of b@mail even though it is stored after it.
        assertEquals("a@mail", text(v, 0, R.id.text_account));
        assertEquals(masked, text(v, 0, R.id.text_password));
        assertEquals("al", text(v, 0, R.id.text_username));
        // b@mail has an empty username, so its username line is hidden.
        assertEquals(View.GONE, row(v, 1).findViewById(R.id.layout_username).getVisibility());
        assertEquals(masked, text(v, 1, R.id.text_password));

        click(v, 0, R.id.button_reveal_password);
        assertEquals("pw-a", text(v, 0, R.id.text_password));
        click(v, 0, R.id.button_reveal_password);
        assertEquals(masked, text(v, 0, R.id.text_password));

        click(v, 0, R.id.button_copy_account);
        assertEquals("a@mail", clipboard());
        click(v, 1, R.id.button_copy_password);
        assertEquals("pw-b", clipboard());
        assertEquals("Password copied to clipboard", ShadowToast.getTextOfLatestToast());

        click(v, 0, R.id.button_share);
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text uses the entry's own title, lowercase "mail", not the category title.
        assertEquals("Credentials for: mail\n\nAccount: a@mail\nUsername: al\nPassword: pw-a",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchNarrowsTheEntriesAndAResultDeletedMeanwhileStaysGone() {
        ViewActivity v = openMail();
        shadowOf(v).clickMenuItem(R.id.action_search_details);
        assertEquals(View.VISIBLE, v.findViewById(R.id.search_toolbar_details).getVisibility());
        // "B@" finds b@mail, so matching ignores case.
        search(v, "B@");
        assertEquals(1, rows(v).getAdapter().getItemCount());
        assertEquals("b@mail", text(v, 0, R.id.text_account));
        // "al" does not occur in either account, so this match comes from a@mail's username "al".
        search(v, "al");
        assertEquals("a@mail", text(v, 0, R.id.text_account));
        search(v, "nobody");
        assertEquals(0, rows(v).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.text_empty_details).getVisibility());
        v.findViewById(R.id.button_clear_search_details).performClick();
        idle();
        assertEquals(2, rows(v).getAdapter().getItemCount());

        search(v, "@mail");
        // The delete happens while the list is filtered, on row 0, which is a@mail.
        click(v, 0, R.id.button_delete_item);
        confirm();
        for (View child : children(v.findViewById(R.id.search_toolbar_details))) {
            if (child instanceof ImageButton) child.performClick(); // the search bar's back arrow
        }
        idle();
        assertEquals(View.GONE, v.findViewById(R.id.search_toolbar_details).getVisibility());
        // Closing search must not bring the deleted a@mail back; only b@mail remains.
        assertEquals(1, rows(v).getAdapter().getItemCount());
        assertEquals("b@mail", text(v, 0, R.id.text_account));
    }

    @Test
    public void anEditMadeInCreateEditComesBackToTheList() {
        ViewActivity v = openMail();
        click(v, 1, R.id.button_edit);
        ShadowActivity.IntentForResult edit = shadowOf(v).getNextStartedActivityForResult();
        assertEquals(101, edit.requestCode);
        // Row 1 (b@mail) is sent as position "0", its index in the stored list, not its row on
        // screen.
        assertEquals("0", edit.intent.getStringExtra("position"));
        CreateEditActivity form = Robolectric.buildActivity(CreateEditActivity.class, edit.intent).setup().get();
        idle();
        ((TextView) form.findViewById(R.id.edittext_password)).setText("Fresh!pass9");
        form.findViewById(R.id.fab_save).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Hands the form's result back as if it had returned to ViewActivity.
        shadowOf(v).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();
        click(v, 1, R.id.button_reveal_password);
        assertEquals("Fresh!pass9", text(v, 1, R.id.text_password));
        // The edit is written into stored entry 0.
        assertEquals("Fresh!pass9", saved().get(0).get("password"));
    }

    @Test
    public void deleteAsksFirstAndDeletingTheLastEntryReturnsHomeWithoutTheCategory() throws Exception {
        ViewActivity v = openMail();
        click(v, 0, R.id.button_delete_item);
        // Nothing is removed until the confirm dialog is answered.
        assertEquals(3, saved().size());
        confirm();
        assertEquals(2, saved().size());
        assertEquals(1, rows(v).getAdapter().getItemCount());
        assertEquals("Password deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(v.isFinishing());

        click(v, 0, R.id.button_delete_item);
        confirm();
        assertEquals(1, saved().size());
        assertTrue(v.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        home.resume();
        // Home's list is diffed off the main thread.
        for (int i = 0; i < 100 && categories().size() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, categories().size());
        assertEquals("Bank", categories().get(0).getName());
    }

    @Test
    public void deletingTheCategoryFromTheMenuRemovesAllItsEntriesAfterConfirmation() {
        ViewActivity v = openMail();
        shadowOf(v).clickMenuItem(R.id.action_delete_category);
        idle();
        assertEquals(3, saved().size());
        confirm();
        assertEquals(1, saved().size());
        assertEquals("c@bank", saved().get(0).get("account"));
        // Removing the category's last entries finishes the screen.
        assertTrue(v.isFinishing());
    }

    // --- helpers ---

    private static HashMap<String, Object> entry(String title, String account, String username, String password, String date) {
        // Every key is filled, including empty website and note, so each seeded entry has the full
        // set of fields.
        HashMap<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("account", account);
        item.put("username", username);
        item.put("password", password);
        item.put("website", "");
        item.put("note", "");
        item.put("date_time", date);
        return item;
    }

    /** Starts Home and taps the "Mail" row (the second, after "Bank"), as a user would. */
    private ViewActivity openMail() {
        Intent intent = new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_IS_LOGGED_IN, true);
        // Logged in through the extra, so Home shows its list at once; the controller is kept so a
        // test can resume Home later.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        RecyclerView categories = home.get().findViewById(R.id.recyclerview_categories);
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused and stopped as it would be behind the opened screen.
        home.pause().stop();
        ViewActivity v = Robolectric.buildActivity(ViewActivity.class, open).setup().get();
        idle();
        return v;
    }

    private List<HomeFragment.PasswordCategory> categories() {
        RecyclerView list = home.get().findViewById(R.id.recyclerview_categories);
        // Reads the adapter's current list, which reflects what has been diffed in so far.
        return ((CategoryListAdapter) list.getAdapter()).getCurrentList();
    }

    private List<HashMap<String, Object>> saved() {
        // Parsed with a TypeToken so values keep their map types; a missing list reads as empty.
        return new Gson().fromJson(data.getString("listmap", "[]"),
                new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserts that a confirm dialog is actually showing, so an action that skipped its
        // confirmation fails here.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void search(ViewActivity v, String query) {
        ((TextView) v.findViewById(R.id.edittext_search_details)).setText(query);
        idle();
    }

    private static RecyclerView rows(ViewActivity v) {
        return v.findViewById(R.id.recyclerview_passwords);
    }

    private static View row(ViewActivity v, int position) {
        return rows(v).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(ViewActivity v, int position, int id) {
        return ((TextView) row(v, position).findViewById(id)).getText().toString();
    }

    private static void click(ViewActivity v, int position, int id) {
        row(v, position).findViewById(id).performClick();
        idle();
    }

    private String clipboard() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static List<View> children(ViewGroup group) {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) children.add(group.getChildAt(i));
        return children;
    }
}
