/*
 * Drives CreateEditActivity under Robolectric to check that an entry is validated, saved into the
 * listmap JSON list in the "data" preferences, edited in place, given an icon from several
 * sources, backed up encrypted, and shown with a secure window when asked. Each test builds the
 * activity through open, changes fields with type, and reads results through saved, which parses
 * the same Gson list that seed writes. Asynchronous work such as icon loads, a local HttpServer
 * and the database write is awaited by waitUntil, which polls a condition while draining the main
 * looper through idle. setUp switches auto-backup off and calls the resetForTests hooks of
 * FirebaseAuth and FirebaseDatabase before every test, and tearDown releases Glide after it.
 */
package com.garvira.password.saver.pro;

import static com.garvira.password.saver.pro.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Create and edit an entry in CreateEditActivity, with its icons, auto-backup and screenshot blocking. */
@RunWith(RobolectricTestRunner.class)
public class CreateEditTest {

    /**
     * Prefix that saved image icon values carry when they point at a bundled brand icon; expected
     * values append a .png file name to it.
     */
    private static final String ASSETS = "file:///android_asset/brand_icons/";
    /**
     * Text colour a strength chip has when its check passes; assertMeter compares each chip's
     * current text colour with it exactly, so any other colour counts as a failed check.
     */
    private static final int GREEN = Color.parseColor("#388E3C");

    private Context app;
    /**
     * The same "data" preferences file the activity reads and writes; tests seed entries and flags
     * here and inspect the stored list afterwards.
     */
    private SharedPreferences data;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Auto-backup stays off unless a test turns it on, so only the backup test exercises the
        // vault write; commit rather than apply makes the value visible before the activity
        // starts.
        data.edit().putBoolean("auto_backup_enabled", false).commit();
        // Both Firebase entry points are reset so that a user or vault created by one test does
        // not carry into the next.
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
    }

    @After
    public void tearDown() {
        // Releases Glide's singleton so its caches and executors start fresh for the next test.
        Glide.tearDown();
    }

    @Test
    public void createRefusesEmptyFieldsThenSavesWithEnglishDateAndFallbackIconAndHomeShowsIt() throws Exception {
        // The default locale is swapped for this test and restored in finally, so other tests keep
        // the device locale even when an assertion fails here.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // month names unlike English, which Home parses with
        try {
            CreateEditActivity a = open(null);
            // The first save happens with every field blank: each required layout shows its error,
            // the activity stays open and nothing is written to listmap.
            a.findViewById(R.id.fab_save).performClick();
            assertEquals(a.getString(R.string.error_title_required), error(a, R.id.layout_title));
            assertEquals(a.getString(R.string.error_account_required), error(a, R.id.layout_account));
            assertEquals(a.getString(R.string.error_password_required), error(a, R.id.layout_password));
            assertFalse(a.isFinishing());
            assertFalse(data.contains("listmap"));

            // The website cannot be reached (nothing listens on port 1): the icon falls back to the
            // brand icon matching the title.
            type(a, R.id.edittext_website, "127.0.0.1:1");
            type(a, R.id.edittext_title, "Netflix");
            ImageView image = a.findViewById(R.id.password_icon_image);
            // The icon image starts hidden and becomes visible only after the unreachable website
            // fails and the title-based fallback loads, hence the wait rather than an immediate
            // check.
            assertEquals(View.GONE, image.getVisibility());
            waitUntil(() -> image.getVisibility() == View.VISIBLE);
            type(a, R.id.edittext_account, "me@example.com");
            type(a, R.id.edittext_username, "me");
            type(a, R.id.edittext_password, "S3cret!pass");
            type(a, R.id.edittext_note, "family plan");
            // Second save with the fields filled; it must finish the activity with RESULT_OK.
            a.findViewById(R.id.fab_save).performClick();

            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            // The stored list holds exactly this one entry, including the icon type, icon value
            // and colour chosen from the title.
            List<HashMap<String, Object>> list = saved();
            assertEquals(1, list.size());
            HashMap<String, Object> item = list.get(0);
            assertEquals("Netflix", item.get("title"));
            assertEquals("me@example.com", item.get("account"));
            assertEquals("me", item.get("username"));
            assertEquals("S3cret!pass", item.get("password"));
            assertEquals("127.0.0.1:1", item.get("website"));
            assertEquals("family plan", item.get("note"));
            assertEquals("image", item.get("iconType"));
            assertEquals(ASSETS + "netflix.png", item.get("iconValue"));
            assertEquals("#E50914", item.get("color"));
            // The timestamp must parse with English month abbreviations even though the default
            // locale is German, and lie within 120000 ms, two minutes, of now; a month written in
            // German would make parse throw.
            Date date = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).parse((String) item.get("date_time"));
            assertTrue(Math.abs(date.getTime() - System.currentTimeMillis()) < 120_000);
        } finally {
            Locale.setDefault(device);
        }

        // Home is started only after the locale is restored; its whole decor view is then searched
        // for a visible TextView reading the saved title.
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("USER_LOGGED_IN", true)).setup().get();
        idle();
        assertTrue(shows(home.getWindow().getDecorView(), "Netflix"));
    }

    @Test
    public void editFillsTheFieldsAndSavesInPlace() throws Exception {
        // Two seeded entries; position "1" is passed as a string and selects the second, while
        // ADAPTER_POSITION is only handed back in the result.
        seed("Alpha", "Beta");
        Intent edit = new Intent().putExtra("for", "edit").putExtra("position", "1").putExtra("ADAPTER_POSITION", 7);
        CreateEditActivity a = open(edit);
        assertEquals("Beta", text(a, R.id.edittext_title));
        assertEquals("beta@example.com", text(a, R.id.edittext_account));
        assertEquals("user-Beta", text(a, R.id.edittext_username));
        assertEquals("pw-Beta", text(a, R.id.edittext_password));
        assertEquals("beta.example", text(a, R.id.edittext_website));
        assertEquals("note Beta", text(a, R.id.edittext_note));
        // The seeded text icon's value is the title, so the icon shows its first letter.
        assertEquals("B", text(a, R.id.password_icon_text));

        // Only the password changes; the save must replace entry 1 in place, leave entry 0
        // untouched and keep the original date_time rather than stamping a new one.
        type(a, R.id.edittext_password, "N3w!Passw0rd");
        a.findViewById(R.id.fab_save).performClick();

        List<HashMap<String, Object>> list = saved();
        assertEquals(2, list.size());
        assertEquals("Alpha", list.get(0).get("title"));
        assertEquals("pw-Alpha", list.get(0).get("password"));
        assertEquals("Beta", list.get(1).get("title"));
        assertEquals("N3w!Passw0rd", list.get(1).get("password"));
        assertEquals("01 Jan 2024 10:00 AM", list.get(1).get("date_time"));
        // The result intent returns adapter position 7 unchanged along with the updated entry as a
        // serializable extra.
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(7, result.getIntExtra("ADAPTER_POSITION", -1));
        assertNotNull(result.getSerializableExtra("UPDATED_ITEM_DATA"));
    }

    @Test
    public void generateGivesTwelveCharactersOfEveryClassAndTheMeterFollowsTyping() throws Exception {
        CreateEditActivity a = open(null);
        // The generator must give exactly 12 characters with at least one upper-case letter,
        // lower-case letter, digit and one character from the listed symbol set; with that, all
        // three chips are green and the label reads strong.
        a.findViewById(R.id.button_generate_password).performClick();
        String pw = text(a, R.id.edittext_password);
        assertEquals(12, pw.length());
        assertTrue(pw.matches(".*[A-Z].*") && pw.matches(".*[a-z].*") && pw.matches(".*[0-9].*"));
        assertTrue(pw.chars().anyMatch(c -> "!@#$%^&*()_+-=[]{}|;':,./<>?".indexOf(c) >= 0));
        assertMeter(a, R.string.strength_label_strong, true, true, true);

        // Worked cases: "abc" is 3 characters with no capital or symbol, so weak with no chip
        // green; "Abcdefg1" is 8 characters with a capital but no symbol, so medium with the
        // length and upper-case chips green; an empty field returns the label to its default text.
        type(a, R.id.edittext_password, "abc");
        assertMeter(a, R.string.strength_label_weak, false, false, false);
        type(a, R.id.edittext_password, "Abcdefg1");
        assertMeter(a, R.string.strength_label_medium, true, true, false);
        type(a, R.id.edittext_password, "");
        assertMeter(a, R.string.strength_label_default, false, false, false);
    }

    @Test
    public void usedTitlesAreOfferedWhileTyping() throws Exception {
        // One title is seeded twice, yet only two suggestions appear, so the title adapter holds
        // each distinct title once.
        seed("Google", "GitHub", "Google");
        AutoCompleteTextView title = open(null).findViewById(R.id.edittext_title);
        ListAdapter offered = title.getAdapter();
        List<Object> items = new ArrayList<>();
        // ListAdapter has no list view of its items, so they are read one by one through getCount
        // and getItem.
        for (int i = 0; i < offered.getCount(); i++) items.add(offered.getItem(i));
        assertEquals(2, items.size());
        assertTrue(items.contains("Google") && items.contains("GitHub"));
    }

    @Test
    public void iconsFromTitleWebsiteTextLogoSheetAndUrlAreShownSavedAndKeptForTheTitle() throws Exception {
        byte[] png;
        // The served image is a real PNG from the app's assets, so Glide can decode whatever the
        // local server returns.
        try (InputStream in = app.getAssets().open("brand_icons/github.png")) {
            png = in.readAllBytes();
        }
        // Paths are recorded on the server's handler thread and read on the test thread, so a
        // thread-safe list is used.
        List<String> served = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the chosen one is read back to build site.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            // /missing.png answers 404 with no body (length -1) to exercise the fetch failure
            // path; every other path returns the PNG with its exact length.
            if (exchange.getRequestURI().getPath().equals("/missing.png")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        String url = site + "/logo.png";
        try {
            CreateEditActivity a = open(null);
            ImageView image = a.findViewById(R.id.password_icon_image);
            TextView letter = a.findViewById(R.id.password_icon_text);

            // Suggested from the title: it names a brand icon of the assets.
            type(a, R.id.edittext_title, "My Google mail");
            // Waiting for visibility covers the asynchronous load; the icon value then names the
            // bundled asset, not a network address.
            waitUntil(() -> image.getVisibility() == View.VISIBLE);
            assertEquals(ASSETS + "google.png", CreateEditActivity.getCurrentIconValue(a));

            // From the website: its favicon.
            type(a, R.id.edittext_website, site);
            // Changing the website hides the current image at once, and it reappears when the
            // favicon request to the local server completes.
            assertEquals(View.GONE, image.getVisibility());
            waitUntil(() -> image.getVisibility() == View.VISIBLE);
            // Exactly one request, /favicon.ico, reached the server, so the earlier title-based
            // icon came from the assets; the stored icon value is the site itself.
            assertEquals(List.of("/favicon.ico"), served);
            assertEquals(site, CreateEditActivity.getCurrentIconValue(a));

            // Text logo: the first letter on a card in the title's colour.
            BottomSheetDialog sheet = openSheet(a);
            // Choosing the text logo closes the sheet, hides the image and shows the title's first
            // letter, M, on a card coloured for the title.
            sheet.findViewById(R.id.button_use_text_logo).performClick();
            assertFalse(sheet.isShowing());
            assertEquals(View.GONE, image.getVisibility());
            assertEquals(View.VISIBLE, letter.getVisibility());
            assertEquals("M", letter.getText().toString());
            assertEquals(Color.parseColor("#4285F4"),
                    ((MaterialCardView) a.findViewById(R.id.icon_container_card)).getCardBackgroundColor().getDefaultColor());

            // A brand icon picked from the sheet (amazon, facebook, github, google, netflix).
            sheet = openSheet(a);
            RecyclerView icons = sheet.findViewById(R.id.recycler_view_built_in_icons);
            // The built-in list holds five icons in the order named above, so adapter position 2
            // is github and tapping it stores that asset's path.
            assertEquals(5, icons.getAdapter().getItemCount());
            icons.findViewHolderForAdapterPosition(2).itemView.performClick();
            waitUntil(() -> image.getVisibility() == View.VISIBLE);
            assertEquals(ASSETS + "github.png", CreateEditActivity.getCurrentIconValue(a));

            // An image fetched from a URL; an empty URL is refused.
            type(a, R.id.edittext_title, "Work mail");
            sheet = openSheet(a);
            TextInputEditText urlField = sheet.findViewById(R.id.edittext_fetch_url);
            // The URL field is prefilled with the website entered earlier; clearing it and
            // pressing fetch sets a required-URL error on the field instead of fetching.
            assertEquals(site, urlField.getText().toString());
            urlField.setText("");
            sheet.findViewById(R.id.button_fetch).performClick();
            assertEquals(a.getString(R.string.error_url_required), urlField.getError().toString());
            // A URL that answers 404: the text logo instead, and the user is told.
            urlField.setText(site + "/missing.png");
            // After the 404 the toast is awaited; the icon then falls back to a text logo whose
            // value is the current title, not the earlier github asset.
            sheet.findViewById(R.id.button_fetch).performClick();
            waitUntil(() -> "Could not fetch icon".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("text", CreateEditActivity.getCurrentIconType(a));
            assertEquals("Work mail", CreateEditActivity.getCurrentIconValue(a));
            assertEquals(View.VISIBLE, letter.getVisibility());
            // A new sheet is opened and its field looked up again before fetching the working URL.
            sheet = openSheet(a);
            urlField = sheet.findViewById(R.id.edittext_fetch_url);
            urlField.setText(url);
            sheet.findViewById(R.id.button_fetch).performClick();
            assertFalse(sheet.isShowing());
            // Both conditions are needed: the server must have seen the request and the image must
            // hold decoded bitmap content.
            waitUntil(() -> served.contains("/logo.png") && image.getDrawable() instanceof BitmapDrawable); // not the error shape
            type(a, R.id.edittext_account, "me@work.example");
            type(a, R.id.edittext_password, "pw");
            // Account and password are filled so the save passes validation; the first saved entry
            // must keep the fetched URL as an image icon.
            a.findViewById(R.id.fab_save).performClick();
            HashMap<String, Object> item = saved().get(0);
            assertEquals("image", item.get("iconType"));
            assertEquals(url, item.get("iconValue"));

            // Kept for the title: editing shows it even when the entry itself lost it.
            item.put("iconType", "text");
            List<HashMap<String, Object>> list = new ArrayList<>();
            list.add(item);
            // Writing listmap directly bypasses the activity, leaving the entry marked as a text
            // icon while the edit screen is still expected to load the URL image.
            data.edit().putString("listmap", new Gson().toJson(list)).commit();
            CreateEditActivity edit = open(new Intent().putExtra("for", "edit").putExtra("position", "0"));
            ImageView editImage = edit.findViewById(R.id.password_icon_image);
            waitUntil(() -> editImage.getVisibility() == View.VISIBLE);
            assertEquals(url, CreateEditActivity.getCurrentIconValue(edit));
        } finally {
            // The server stops with no delay even when an assertion fails, so its port and thread
            // do not leak into later tests.
            server.stop(0);
        }
    }

    @Test
    public void saveWithAutoBackupWritesTheEncryptedVault() throws Exception {
        // A signed-in user is needed because the vault is read back by uid under user_vaults.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("me@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Backup is on and the master password is stored Base64-encoded under master_key_b64; the
        // test later derives the same key from the plain text.
        data.edit().putBoolean("auto_backup_enabled", true)
                .putString("master_key_b64", Base64.encodeToString("master-pass".getBytes(), Base64.DEFAULT)).commit();
        CreateEditActivity a = open(null);
        type(a, R.id.edittext_title, "Bank");
        type(a, R.id.edittext_account, "me@bank.example");
        type(a, R.id.edittext_password, "Secr3t!!");
        a.findViewById(R.id.fab_save).performClick();

        AtomicReference<DataSnapshot> vault = new AtomicReference<>();
        // Each poll registers a single-value listener and drains the looper; the snapshot is kept
        // only once the vault exists, since the write started by save completes asynchronously.
        waitUntil(() -> {
            FirebaseDatabase.getInstance().getReference("user_vaults").child(uid)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override public void onDataChange(DataSnapshot snapshot) { if (snapshot.exists()) vault.set(snapshot); }
                        @Override public void onCancelled(DatabaseError error) {}
                    });
            idle();
            return vault.get() != null;
        });
        String encrypted = vault.get().child("encryptedData").getValue(String.class);
        // The stored ciphertext must not contain the password in plain form.
        assertFalse(encrypted.contains("Secr3t"));
        byte[] salt = Base64.decode(vault.get().child("salt").getValue(String.class), Base64.NO_WRAP);
        // The key is rebuilt with PBKDF2-HMAC-SHA256 over the stored salt, 65536 iterations and a
        // 256-bit length; any other parameters in the activity would make decryption fail.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("master-pass".toCharArray(), salt, 65536, 256)).getEncoded();
        // The sealed blob is a 12-byte IV followed by the ciphertext with its GCM tag, so the
        // first 12 bytes are split off and the rest decrypted.
        ByteBuffer sealed = ByteBuffer.wrap(Base64.decode(encrypted, Base64.NO_WRAP));
        byte[] iv = new byte[12];
        sealed.get(iv);
        byte[] body = new byte[sealed.remaining()];
        sealed.get(body);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is expected; doFinal throws if key, IV or tag do not match, and the
        // plaintext must equal the listmap JSON held locally.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        assertEquals(data.getString("listmap", null), new String(cipher.doFinal(body), StandardCharsets.UTF_8));
    }

    @Test
    public void preventScreenshotsMakesTheWindowSecure() throws Exception {
        // Each setting gets a freshly opened activity, and the FLAG_SECURE bit of its window flags
        // is masked out: set when the preference is true, clear when false.
        data.edit().putBoolean("prevent_screenshots", true).commit();
        assertNotEquals(0, open(null).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        data.edit().putBoolean("prevent_screenshots", false).commit();
        assertEquals(0, open(null).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Builds the activity with USER_LOGGED_IN set, merges any extras such as edit mode and
     * position, runs it through setup and drains the looper so startup work settles before
     * assertions.
     */
    private CreateEditActivity open(Intent extras) {
        Intent intent = new Intent(app, CreateEditActivity.class).putExtra("USER_LOGGED_IN", true);
        if (extras != null) intent.putExtras(extras);
        CreateEditActivity activity = Robolectric.buildActivity(CreateEditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens the icon sheet by tapping the icon card and returns the newest dialog after asserting
     * it shows; the cast expects that dialog to be the bottom sheet.
     */
    private BottomSheetDialog openSheet(CreateEditActivity a) {
        a.findViewById(R.id.icon_container_card).performClick();
        idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /**
     * Writes one entry per title into listmap, each field derived from the title, with a fixed
     * date and a text icon whose value is the title; duplicate titles stay separate entries.
     */
    private void seed(String... titles) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (String title : titles) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("title", title);
            item.put("account", title.toLowerCase(Locale.ROOT) + "@example.com");
            item.put("username", "user-" + title);
            item.put("password", "pw-" + title);
            item.put("website", title.toLowerCase(Locale.ROOT) + ".example");
            item.put("note", "note " + title);
            item.put("date_time", "01 Jan 2024 10:00 AM");
            item.put("iconType", "text");
            item.put("iconValue", title);
            list.add(item);
        }
        data.edit().putString("listmap", new Gson().toJson(list)).commit();
    }

    /**
     * Reads listmap back as a list of maps; an absent key parses as an empty list.
     */
    private List<HashMap<String, Object>> saved() {
        return new Gson().fromJson(data.getString("listmap", "[]"),
                new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
    }

    /**
     * Checks the label text and, for each of the three chips, whether its text colour equals
     * GREEN.
     */
    private static void assertMeter(Activity a, int label, boolean length, boolean upper, boolean symbol) {
        assertEquals(a.getString(label), text(a, R.id.text_strength_label));
        assertEquals(length, ((Chip) a.findViewById(R.id.strength_check_length)).getCurrentTextColor() == GREEN);
        assertEquals(upper, ((Chip) a.findViewById(R.id.strength_check_uppercase)).getCurrentTextColor() == GREEN);
        assertEquals(symbol, ((Chip) a.findViewById(R.id.strength_check_special)).getCurrentTextColor() == GREEN);
    }

    /**
     * Sets the text and drains the looper so text watchers and the work they post run before the
     * next step.
     */
    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the layout's error as a String, or null when none is set.
     */
    private static String error(Activity a, int id) {
        CharSequence error = ((TextInputLayout) a.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Depth-first search for a shown TextView whose text equals the target; isShown also requires
     * every ancestor to be visible.
     */
    private static boolean shows(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds plus looper time, draining the
     * main looper between checks; the final assertTrue fails the test if the condition never held.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
