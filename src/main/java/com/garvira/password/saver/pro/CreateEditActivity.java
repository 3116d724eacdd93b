/*
 * Provides the screen that adds a password entry or edits one in a JSON list stored in shared
 * preferences, and it opens only when the launching intent carries a login flag. onCreate sets up
 * window insets, loads the views and the stored list, scans the bundled brand icons, attaches
 * listeners and then reads the intent to choose add or edit mode. The fields currentIconType,
 * currentIconValue and isIconManuallySet hold the icon state; the icon picker, the automatic
 * suggestion and savePassword all read or change them. Saving checks three required fields,
 * rewrites the whole list, updates a title-to-icon map, may start a backup, broadcasts a change
 * and returns a result. Static dispatch methods give helper classes access to private members.
 */
package com.garvira.password.saver.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import icons.IconFetchCallback;
import icons.IconLoader;

public class CreateEditActivity extends BaseActivity implements LockableActivity {

    /**
     * Preference file that holds the serialized entry list under "listmap", along with the
     * settings flags and encoded key read here.
     */
    private static final String PREFS_NAME = "data";
    /**
     * Read with a default of true, so backup runs unless the setting was stored as false.
     */
    private static final String KEY_AUTO_BACKUP = "auto_backup_enabled";
    /**
     * Also defaults to true, so FLAG_SECURE is added unless the setting was turned off.
     */
    private static final String KEY_PREVENT_SCREENSHOTS = "prevent_screenshots";
    private static final String KEY_MASTER_PASSWORD_ENCODED = "master_key_b64";
    private static final String ASSET_ICON_PATH = "brand_icons";
    private static final String ASSET_URI_PREFIX = "file:///android_asset/";
    /**
     * One shared generator supplies every character pick and the final shuffle in
     * generateStrongPassword.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SPECIAL = "!@#$%^&*()_+-=[]{}|;':,./<>?";
    /**
     * Pool for the unconstrained positions: 26 upper, 26 lower, 10 digits and 28 symbols, 90
     * characters in all.
     */
    private static final String ALL_CHARS = UPPER + LOWER + DIGITS + SPECIAL;
    /**
     * Four positions are fixed to one character of each class, so the remaining 8 come from
     * ALL_CHARS.
     */
    private static final int PASSWORD_LENGTH = 12;

    // Views
    private AutoCompleteTextView textTitle;
    private TextInputEditText textAccount, textUsername, textPassword, textWebsite, textNote;
    private TextInputLayout layoutTitle, layoutAccount, layoutPassword;
    private MaterialCardView iconContainerCard;
    private ImageView passwordIconImage;
    private TextView passwordIconText;
    /**
     * The whole stored list, deserialized in initializeViews; savePassword changes it and writes
     * all of it back.
     */
    private ArrayList<HashMap<String, Object>> passwordList;
    /**
     * masterIconPrefs maps an entry title to an image value; in edit mode it takes priority over
     * the entry's own icon fields.
     */
    private SharedPreferences sharedPrefs, masterIconPrefs;
    private boolean isEditMode = false;
    /**
     * Index into passwordList, parsed from the "position" string extra; -1 until edit mode sets
     * it.
     */
    private int editPosition = -1;
    /**
     * Not used for lookup here; it is only passed back in the result intent.
     */
    private int adapterPosition = -1;
    /**
     * Maps a lower-case file name without its extension to the full asset file name;
     * loadBrandIconsFromAssets fills it.
     */
    private Map<String, String> brandIconsMap = new HashMap<>();

    // UI Components
    private LinearLayout layoutStrengthMeter;
    private LinearProgressIndicator strengthProgressBar;
    private TextView strengthLabel;
    private Chip checkLength, checkUppercase, checkSpecial;

    /**
     * While true, runAutoIconSuggestion returns at once, so edits to the title or website do not
     * replace an icon the user chose.
     */
    private boolean isIconManuallySet = false;
    /**
     * Saved as "iconType": "text" means an avatar drawn from the title, and "image" means
     * currentIconValue holds a domain, URL or asset URI.
     */
    private String currentIconType = "text"; // Default icon type
    private String currentIconValue = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        Intent intent = getIntent();
        // The screen is refused unless the caller set USER_LOGGED_IN to true. The return after
        // finish skips all setup because no layout has been set.
        boolean isUserLoggedIn = intent.getBooleanExtra("USER_LOGGED_IN", false);

        if (!isUserLoggedIn) {
            Toast.makeText(this, getString(R.string.toast_unauthorized_access), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            setContentView(R.layout.create_edit);

            // Let the content draw behind the transparent system bars
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

            View rootLayout = getWindow().getDecorView();
            // The decor view passes insets through unchanged, so the app bar and scroll view
            // listeners below still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, insets) -> insets);

            AppBarLayout appBar = findViewById(R.id.app_bar_layout);
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (view, insets) -> {
                // Top inset of the status bar
                view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
                return insets;
            });

            NestedScrollView scrollView = findViewById(R.id.nested_scroll_view);
            ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, insets) -> {
                // Bottom inset of the system bars and the keyboard
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()).bottom;
                // Bottom padding covers both the navigation bar and the keyboard, so the last
                // fields can scroll into view above them. Left, top and right keep the layout's
                // values.
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomInset);
                return insets;
            });

            ExtendedFloatingActionButton fab = findViewById(R.id.fab_save);
            if (fab != null) {
                // Post the adjustment to run after the layout has been initially drawn.
                scrollView.post(new SettingsDispatcher(3, this, fab));
            }

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Order matters: initializeViews loads the views, the prefs and passwordList, which
            // the later steps use. Listeners are attached before handleIntent, so the setText
            // calls made while filling fields in edit mode also reach those watchers.
            initializeViews();
            loadBrandIconsFromAssets();
            setupListeners();
            setupTitleAutocomplete();
            handleIntent();

            // Needs sharedPrefs, so it must run after initializeViews.
            applyScreenshotSecurity(this);

            layoutStrengthMeter.setVisibility(View.VISIBLE);
            // In edit mode populateFieldsForEdit has already scored the stored password. For a new
            // entry the empty string gives score 0 and the default label.
            if (!isEditMode) {
                updatePasswordStrength("");
            }
        } catch (Exception e) {
            Log.e("CreateEditActivity", "Fatal error in onCreate", e);
            Toast.makeText(this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initializeViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new CreateEditClickListener(this, 1));
        textTitle = findViewById(R.id.edittext_title);
        textAccount = findViewById(R.id.edittext_account);
        textUsername = findViewById(R.id.edittext_username);
        textPassword = findViewById(R.id.edittext_password);
        textWebsite = findViewById(R.id.edittext_website);
        textNote = findViewById(R.id.edittext_note);
        iconContainerCard = findViewById(R.id.icon_container_card);
        passwordIconImage = findViewById(R.id.password_icon_image);
        passwordIconText = findViewById(R.id.password_icon_text);
        layoutTitle = findViewById(R.id.layout_title);
        layoutAccount = findViewById(R.id.layout_account);
        layoutPassword = findViewById(R.id.layout_password);
        layoutStrengthMeter = findViewById(R.id.layout_strength_meter);
        strengthProgressBar = findViewById(R.id.progress_strength);
        strengthLabel = findViewById(R.id.text_strength_label);
        checkLength = findViewById(R.id.strength_check_length);
        checkUppercase = findViewById(R.id.strength_check_uppercase);
        checkSpecial = findViewById(R.id.strength_check_special);
        sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        masterIconPrefs = getSharedPreferences("master_icons_prefs", MODE_PRIVATE); // Initialize master icon map
        try {
            // The "[]" default lets a first run parse to an empty list. Gson can also return null,
            // for example for empty text, which the next line handles.
            String dataList = sharedPrefs.getString("listmap", "[]");
            Gson gson = new Gson();
            passwordList = gson.fromJson(dataList, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
            if (passwordList == null) passwordList = new ArrayList<>();
        } catch (JsonSyntaxException e) {
            Log.e("CreateEditActivity", "Error parsing password list from JSON", e);
            passwordList = new ArrayList<>();
        }
    }

    private void positionFabAboveNavBar(ExtendedFloatingActionButton fab) {
        View rootView = getWindow().getDecorView();
        // Root insets are null before the view is attached; in that case, or when the bottom inset
        // is 0, the FAB keeps its placement from the layout.
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(rootView);
        if (rootInsets != null) {
            // Bottom inset of the system bars
            int bottomNavHeight = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            if (bottomNavHeight > 0) {
                // Set the position to use margins, not anchors.
                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                // Clearing the anchor lets the gravity and bottom margin set below decide the
                // position. For example, a gap of 48 px and a nav inset of 126 px give a bottom
                // margin of 174 px.
                lp.setAnchorId(View.NO_ID);
                lp.gravity = Gravity.BOTTOM | Gravity.END;
                int baseGapInPx = getResources().getDimensionPixelSize(R.dimen.fab_gap);
                lp.bottomMargin = baseGapInPx + bottomNavHeight;
                fab.setLayoutParams(lp);
            }
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if ("edit".equals(intent.getStringExtra("for"))) {
            isEditMode = true;
            adapterPosition = intent.getIntExtra("ADAPTER_POSITION", -1);
            try {
                // A missing or non-numeric extra makes parseInt throw, which closes the screen. An
                // index that is out of range does not throw here: the fields stay blank and
                // savePassword rejects it later.
                editPosition = Integer.parseInt(intent.getStringExtra("position"));
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.toolbar_title_edit_password));
                populateFieldsForEdit();
            } catch (NumberFormatException e) {
                Log.e("CreateEditActivity", "Invalid position received in intent", e);
                Toast.makeText(this, getString(R.string.toast_error_loading_edit_data), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            isEditMode = false;
            if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.toolbar_title_add_password));
            // A new entry starts with the "default" icon, while currentIconType stays "text" with
            // an empty value until title or website edits or the picker change it.
            IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, "default", null, null);
            textTitle.requestFocus();
        }
    }

    private void setupListeners() {
        // Integer codes pick the action inside the shared helper classes; the bridge methods at
        // the bottom of the class are what they can reach.
        findViewById(R.id.fab_save).setOnClickListener(new CreateEditClickListener(this, 2));
        findViewById(R.id.button_generate_password).setOnClickListener(new CreateEditClickListener(this, 3));
        iconContainerCard.setOnClickListener(new CreateEditClickListener(this, 0));
        textTitle.addTextChangedListener(new CreateEditTextWatcher(this, 0));
        textWebsite.addTextChangedListener(new CreateEditTextWatcher(this, 1));
        textAccount.addTextChangedListener(new ClearErrorWatcher(layoutAccount));
        // The password field has two watchers: this one clears the error, and the next one is the
        // strength watcher.
        textPassword.addTextChangedListener(new ClearErrorWatcher(layoutPassword));
        textPassword.addTextChangedListener(new CreateEditTextWatcher(this, 2));
    }

    /**
     * Clears a field's error as soon as its text changes, but only when an error is enabled; a
     * null layout is ignored.
     */
    public static class ClearErrorWatcher implements TextWatcher {
        private final TextInputLayout layout;

        public ClearErrorWatcher(TextInputLayout layout) {
            this.layout = layout;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (layout != null && layout.isErrorEnabled()) {
                layout.setError(null);
            }
        }
        @Override public void afterTextChanged(Editable s) {}
    }

    private void applyScreenshotSecurity(Activity activity) {
        if (sharedPrefs.getBoolean(KEY_PREVENT_SCREENSHOTS, true)) {
            // FLAG_SECURE keeps the window out of screenshots and out of recent-apps previews.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void populateFieldsForEdit() {
        // Icon priority is the master map by title, then the entry's stored image, then a text
        // avatar. An out-of-range index leaves every field empty.
        if (editPosition >= 0 && passwordList != null && editPosition < passwordList.size()) {
            HashMap<String, Object> item = passwordList.get(editPosition);
            String title = getStringValue(item, "title");
            textTitle.setText(title);
            textAccount.setText(getStringValue(item, "account"));
            textUsername.setText(getStringValue(item, "username"));
            String password = getStringValue(item, "password");
            textPassword.setText(password);
            updatePasswordStrength(password);
            textWebsite.setText(getStringValue(item, "website"));
            textNote.setText(getStringValue(item, "note"));

            // Check the master icon map first
            String iconUrlFromMasterMap = masterIconPrefs.getString(title, null);
            if (iconUrlFromMasterMap != null) {
                // Found a saved icon in our master map, use it.
                currentIconType = "image";
                currentIconValue = iconUrlFromMasterMap;
                isIconManuallySet = true; // Treat this as a manual set.
                IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, currentIconType, currentIconValue, null);
                return;
            }

            String iconType = getStringValue(item, "iconType");
            String iconValue = getStringValue(item, "iconValue");

            if ("image".equals(iconType) && iconValue != null && !iconValue.isEmpty()) {
                isIconManuallySet = true;
                currentIconType = "image";
                currentIconValue = iconValue;
                // The text avatar is shown as a placeholder while the image loads. If the load
                // fails, the state returns to a text icon built from the current title, so saving
                // then stores "text".
                IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, "text", title, null);
                IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, currentIconType, currentIconValue, new IconFetchCallback() {
                    @Override
                    public void onSuccess() {
                        passwordIconImage.setVisibility(View.VISIBLE);
                        passwordIconText.setVisibility(View.GONE);
                    }
                    @Override
                    public void onFailure() {
                        isIconManuallySet = false;
                        currentIconType = "text";
                        currentIconValue = textTitle.getText().toString();
                        IconLoader.loadIcon(CreateEditActivity.this, passwordIconImage, passwordIconText, iconContainerCard, currentIconType, currentIconValue, null);
                    }
                });
            } else {
                // Any other stored type, or "image" with an empty value, becomes a text avatar
                // from the title.
                isIconManuallySet = false;
                currentIconType = "text";
                currentIconValue = title;
                IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, "text", title, null);
            }
        }
    }

    private void runAutoIconSuggestion() {
        if (isIconManuallySet) return;

        // The text avatar appears at once. Then a non-empty website is tried as an image, and if
        // that fails, or if the website is empty, the title is matched against the asset icons.
        IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, "text", Objects.requireNonNull(textTitle.getText()).toString(), null);
        currentIconType = "text";

        String domain = Objects.requireNonNull(textWebsite.getText()).toString().trim();

        if (!domain.isEmpty()) {
            // The icon state changes only in onSuccess, so while the load is pending it stays
            // "text".
            IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, "image", domain, new IconFetchCallback() {
                @Override
                public void onSuccess() {
                    currentIconType = "image";
                    currentIconValue = domain;
                }

                @Override
                public void onFailure() {
                    suggestIconFromAssets();
                }
            });
            return;
        }

        suggestIconFromAssets();
    }

    private void savePassword() {
        try {
            String title = Objects.requireNonNull(textTitle.getText()).toString().trim();
            String account = Objects.requireNonNull(textAccount.getText()).toString().trim();
            String password = Objects.requireNonNull(textPassword.getText()).toString().trim();

            boolean hasErrors = false;

            // All three checks run before the result is read, so every empty field shows its error
            // together. The values are trimmed, so leading and trailing spaces in a password are
            // not saved.
            if (title.isEmpty()) {
                layoutTitle.setError(getString(R.string.error_title_required));
                hasErrors = true;
            }
            if (account.isEmpty()) {
                layoutAccount.setError(getString(R.string.error_account_required));
                hasErrors = true;
            }
            if (password.isEmpty()) {
                layoutPassword.setError(getString(R.string.error_password_required));
                hasErrors = true;
            }

            if (!hasErrors) {
                HashMap<String, Object> item;

                if (isEditMode) {
                    // A bad edit index shows an error and keeps the screen open without writing
                    // anything.
                    if (editPosition < 0 || editPosition >= passwordList.size()) {
                        Toast.makeText(this, getString(R.string.toast_password_save_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Edit mode changes the existing map in place, so keys not written below, such
                    // as date_time, keep their values.
                    item = passwordList.get(editPosition);
                } else {
                    item = new HashMap<>();
                    // Locale.ENGLISH keeps the month names and the AM/PM marker in English
                    // whatever the device language is.
                    String currentDate = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(new Date());
                    item.put("date_time", currentDate);
                }

                item.put("title", title);
                item.put("account", account);
                item.put("username", Objects.requireNonNull(textUsername.getText()).toString().trim());
                item.put("password", password);
                item.put("website", Objects.requireNonNull(textWebsite.getText()).toString().trim());
                item.put("note", Objects.requireNonNull(textNote.getText()).toString().trim());
                item.put("iconType", currentIconType);
                item.put("iconValue", currentIconValue);

                int colorInt = AvatarColors.colorFor(title);
                // The mask drops the alpha byte; for example, 0xFF3F51B5 becomes "#3F51B5".
                String colorHex = String.format("#%06X", (0xFFFFFF & colorInt));
                item.put("color", colorHex);

                if (isEditMode) {
                    passwordList.set(editPosition, item);
                } else {
                    // New entries are inserted at index 0, so the newest one comes first in the
                    // stored list.
                    passwordList.add(0, item);
                }

                Gson gson = new Gson();
                // The whole list is serialized again on every save; apply() writes it
                // asynchronously.
                sharedPrefs.edit().putString("listmap", gson.toJson(passwordList)).apply();

                // Save the selected URL to the master icon map
                SharedPreferences.Editor editor = getSharedPreferences("master_icons_prefs", MODE_PRIVATE).edit();
                if ("image".equals(currentIconType)) {
                    editor.putString(title, currentIconValue);
                } else {
                    editor.remove(title);
                }
                editor.apply();

                // The sync manager receives the prefs after the new list has been written to them.
                FirebaseSyncManager.getInstance().updateUserStats(sharedPrefs);

                Toast.makeText(this, getString(R.string.toast_password_saved_success), Toast.LENGTH_SHORT).show();
                hideKeyboard();

                triggerAutoBackupIfEnabled();

                Intent broadcastIntent = new Intent("com.garvira.password.saver.pro.DATA_CHANGED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                // Both modes return RESULT_OK; only edits add the adapter position and the updated
                // map so the caller can refresh one row.
                Intent resultIntent = new Intent();
                if (isEditMode) {
                    // If we were editing, package up the updated data to send back.
                    resultIntent.putExtra("ADAPTER_POSITION", adapterPosition);
                    resultIntent.putExtra("UPDATED_ITEM_DATA", item);
                }
                // Set the result. If not editing, this will be an empty but successful result.
                setResult(Activity.RESULT_OK, resultIntent);

                // Close the activity.
                finish();
            }
        } catch (Exception e) {
            Log.e("CreateEditActivity", "Error saving password", e);
            Toast.makeText(this, getString(R.string.toast_password_save_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void triggerAutoBackupIfEnabled() {
        // Defaults to true, like the setting constant. A missing or empty encoded key logs a
        // message and skips the backup.
        if (!sharedPrefs.getBoolean(KEY_AUTO_BACKUP, true)) {
            Log.d("AutoBackup", "Auto-backup is disabled. Skipping backup.");
            return;
        }

        String encodedKey = sharedPrefs.getString(KEY_MASTER_PASSWORD_ENCODED, null);
        if (encodedKey != null && !encodedKey.isEmpty()) {
            // The key's bytes are turned into text with the platform default charset and passed as
            // a string to the backup call, which gets a listener bound to this activity.
            byte[] decodedKeyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
            char[] masterPasswordChars = new String(decodedKeyBytes).toCharArray();
            String masterPasswordStr = new String(masterPasswordChars);

            FirebaseSyncManager.getInstance().backupUserData(sharedPrefs, masterPasswordStr, new AutoBackupListener(this));

            Arrays.fill(masterPasswordChars, ' ');
        } else {
            Log.e("AutoBackup", "Master Password not found. Backup skipped.");
        }
    }

    private void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private String getStringValue(HashMap<String, Object> item, String key) {
        // Never returns null: missing keys give "". Other value types go through String.valueOf,
        // so a number that Gson parsed as a Double shows as, for example, "5.0".
        if (item == null || key == null) return "";
        Object value = item.get(key);
        return value != null ? String.valueOf(value) : "";
    }

    private String generateStrongPassword() {
        ArrayList<Character> passwordChars = new ArrayList<>();
        // One character from each class makes every result contain all four kinds. The shuffle
        // then moves those four away from the first positions, so every generated password scores
        // 5 below.
        passwordChars.add(LOWER.charAt(RANDOM.nextInt(LOWER.length())));
        passwordChars.add(UPPER.charAt(RANDOM.nextInt(UPPER.length())));
        passwordChars.add(DIGITS.charAt(RANDOM.nextInt(DIGITS.length())));
        passwordChars.add(SPECIAL.charAt(RANDOM.nextInt(SPECIAL.length())));
        for (int i = 4; i < PASSWORD_LENGTH; i++) {
            passwordChars.add(ALL_CHARS.charAt(RANDOM.nextInt(ALL_CHARS.length())));
        }
        Collections.shuffle(passwordChars, RANDOM);
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (char c : passwordChars) {
            sb.append(c);
        }
        return sb.toString();
    }

    private void updatePasswordStrength(String password) {
        // The score counts five criteria from 0 to 5, and the bar shows score × 20. For example,
        // "abc123" has lowercase and digits for 2 (40, weak), and "Abcdefg1" scores 4 (80,
        // medium). The caller must pass a non-null string.
        int score = 0;
        boolean hasLength = password.length() >= 8;
        boolean hasUppercase = containsUpperCase(password);
        boolean hasLowercase = containsLowerCase(password);
        boolean hasDigit = containsDigit(password);
        boolean hasSpecial = containsSpecialCharacter(password);

        if (hasLength) score++;
        if (hasUppercase) score++;
        if (hasLowercase) score++;
        if (hasDigit) score++;
        if (hasSpecial) score++;

        strengthProgressBar.setProgressCompat(score * 20, true);

        // Only three criteria have chips; lowercase and digits count toward the score but show no
        // chip.
        updateStrengthChip(checkLength, hasLength);
        updateStrengthChip(checkUppercase, hasUppercase);
        updateStrengthChip(checkSpecial, hasSpecial);

        String label;
        int color;

        // Theme color attributes, with gray and red as fallbacks
        if (password.isEmpty()) {
            label = getString(R.string.strength_label_default);
            color = MaterialColors.getColor(this, 2130968869, Color.GRAY);
        } else if (score < 3) {
            label = getString(R.string.strength_label_weak);
            color = MaterialColors.getColor(this, 2130968849, Color.RED);
        } else if (score < 5) {
            label = getString(R.string.strength_label_medium);
            color = Color.parseColor("#FFA000");
        } else {
            label = getString(R.string.strength_label_strong);
            color = Color.parseColor("#388E3C");
        }

        strengthLabel.setText(label);
        strengthProgressBar.setIndicatorColor(color);
    }

    /**
     * Shows a check icon in green or a close icon in the theme gray; a null chip is ignored.
     */
    private void updateStrengthChip(Chip chip, boolean isSatisfied) {
        if (chip == null) return;

        int green = Color.parseColor("#388E3C");
        int gray = MaterialColors.getColor(this, 2130968869, Color.GRAY);

        chip.setChipIconVisible(true);

        if (isSatisfied) {
            chip.setChipIconResource(R.drawable.ic_check);
            chip.setChipIconTint(ColorStateList.valueOf(green));
            chip.setTextColor(green);
        } else {
            chip.setChipIconResource(R.drawable.ic_close);
            chip.setChipIconTint(ColorStateList.valueOf(gray));
            chip.setTextColor(gray);
        }
    }

    private boolean containsDigit(String s) {
        if (s == null) return false;
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) return true;
        }
        return false;
    }

    private boolean containsLowerCase(String s) {
        if (s == null) return false;
        for (char c : s.toCharArray()) {
            if (Character.isLowerCase(c)) return true;
        }
        return false;
    }

    private boolean containsUpperCase(String s) {
        if (s == null) return false;
        for (char c : s.toCharArray()) {
            // Character.isUpperCase follows Unicode, so letters such as "É" count as well as A–Z.
            if (Character.isUpperCase(c)) return true;
        }
        return false;
    }

    private boolean containsSpecialCharacter(String s) {
        if (s == null) return false;
        for (char c : s.toCharArray()) {
            // Only the symbols in SPECIAL count, so a space or "~" does not meet this criterion.
            if (SPECIAL.indexOf(c) >= 0) return true;
        }
        return false;
    }

    private void setupTitleAutocomplete() {
        try {
            // The HashSet removes duplicate titles, so suggestions follow the set's iteration
            // order, not stored or sorted order. With no titles, no adapter is set.
            HashSet<String> titles = new HashSet<>();
            if (passwordList != null) {
                for (HashMap<String, Object> item : passwordList) {
                    String title = getStringValue(item, "title");
                    if (!title.isEmpty()) titles.add(title);
                }
            }
            if (!titles.isEmpty()) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(titles));
                textTitle.setAdapter(adapter);
            }
        } catch (Exception e) {
            Log.e("CreateEditActivity", "Failed to set up autocomplete for titles.", e);
        }
    }

    private void showIconPickerBottomSheet() {
        // Resolve the dialog theme from the current theme, with a fallback style.
        TypedValue typedValue = new TypedValue();
        int themeRes = 0;
        if (getTheme().resolveAttribute(2130968709, typedValue, true)) {
            themeRes = typedValue.resourceId;
        } else {
            themeRes = 2132017866;
        }

        // Create the dialog with the resolved theme
        BottomSheetDialog dialog = new BottomSheetDialog(this, themeRes);

        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_icon_picker, null);
        dialog.setContentView(view);

        TextInputEditText editTextUrl = view.findViewById(R.id.edittext_fetch_url);
        MaterialButton buttonFetch = view.findViewById(R.id.button_fetch);
        MaterialButton buttonUseText = view.findViewById(R.id.button_use_text_logo);
        RecyclerView builtInRecycler = view.findViewById(R.id.recycler_view_built_in_icons);

        if (textWebsite != null) {
            // The URL box starts with the current website text.
            editTextUrl.setText(textWebsite.getText());
        }

        buttonFetch.setOnClickListener(v -> fetchUrlIcon(editTextUrl, dialog, v));
        buttonUseText.setOnClickListener(new CreateEditClickHandler(0, this, dialog));

        // The grid shows asset file names sorted alphabetically; the adapter gets its own copy of
        // the list.
        List<String> iconAssets = new ArrayList<>(brandIconsMap.values());
        Collections.sort(iconAssets);

        BrandIconAdapter iconAdapter = new BrandIconAdapter(new ArrayList<>(iconAssets), new AuthTaskCallbacks(1, this, dialog));

        builtInRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        builtInRecycler.setAdapter(iconAdapter);

        dialog.show();
    }

    private void loadBrandIconsFromAssets() {
        String assetPath = ASSET_ICON_PATH;
        AssetManager assetManager = getAssets();
        try {
            String[] fileNames = assetManager.list(assetPath);
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    // The key is the lower-cased name before the last dot, so "Some.Name.png"
                    // becomes "some.name". If two files give the same key, the one listed later
                    // wins.
                    String key = fileName.substring(0, fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT);
                    brandIconsMap.put(key, fileName);
                }
                Log.d("IconScanner", "Loaded " + brandIconsMap.size() + " brand icons from assets.");
            }
        } catch (IOException e) {
            Log.e("IconScanner", "Error loading brand icons from assets", e);
        }
    }

    private void pickBrandIcon(BottomSheetDialog dialog, String fileName) {
        // Marking the icon as manual stops later title or website edits from replacing it. The
        // value stored is the full asset URI.
        isIconManuallySet = true;
        String assetUri = ASSET_URI_PREFIX + ASSET_ICON_PATH + "/" + fileName;
        currentIconType = "image";
        currentIconValue = assetUri;
        IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, "image", assetUri, null);
        dialog.dismiss();
    }

    private void suggestIconFromAssets() {
        String categoryText = Objects.requireNonNull(textTitle.getText()).toString();
        if (categoryText.trim().isEmpty() || brandIconsMap.isEmpty()) {
            return;
        }

        String lowerCaseCategory = categoryText.toLowerCase(Locale.ROOT);
        String bestMatchKey = "";

        // The longest key contained in the lower-cased title wins. For example, with keys "mail"
        // and "mailbox", the title "My Mailbox" matches both, and "mailbox" is chosen because it
        // has 7 letters against 4. With no match the current icon stays.
        for (String key : brandIconsMap.keySet()) {
            if (lowerCaseCategory.contains(key)) {
                if (key.length() > bestMatchKey.length()) {
                    bestMatchKey = key;
                }
            }
        }

        if (!bestMatchKey.isEmpty()) {
            String bestMatchFilename = brandIconsMap.get(bestMatchKey);
            String assetUri = ASSET_URI_PREFIX + ASSET_ICON_PATH + "/" + bestMatchFilename;

            // isIconManuallySet is not set here, so later edits can still replace a suggested
            // icon.
            currentIconType = "image";
            currentIconValue = assetUri;
            IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, "image", assetUri, null);
        }
    }

    private void fetchUrlIcon(TextInputEditText editTextUrl, BottomSheetDialog dialog, View buttonFetch) {
        String url = editTextUrl.getText().toString().trim();
        // The state is set and the sheet closed before the load finishes, and an empty URL shows
        // an error while the sheet stays open.
        if (!url.isEmpty()) {
            isIconManuallySet = true;
            currentIconType = "image";
            currentIconValue = url;
            dialog.dismiss();
            IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, currentIconType, currentIconValue, new IconFetchCallback() {
                @Override
                public void onSuccess() {
                    Animation pop = AnimationUtils.loadAnimation(CreateEditActivity.this, R.anim.pop_in);
                    passwordIconImage.startAnimation(pop);
                }

                @Override
                public void onFailure() { new CreateEditAction(CreateEditActivity.this, 1).onFailure(); }
            });
        } else {
            editTextUrl.setError(getString(R.string.error_url_required));
        }
    }

    private void useTextLogo(BottomSheetDialog dialog, View buttonUseText) {
        // A text logo chosen here counts as manual, so automatic suggestions no longer turn it
        // into an image.
        isIconManuallySet = true;
        currentIconType = "text";
        currentIconValue = textTitle.getText().toString();
        IconLoader.loadIcon(this, passwordIconImage, passwordIconText, iconContainerCard, currentIconType, currentIconValue, null);
        dialog.dismiss();
    }

    // Bridges for the helper classes (CreateEditClickListener, CreateEditClickHandler,
    // CreateEditTextWatcher, CreateEditAction, SettingsDispatcher, AutoBackupListener).
    public static void dispatchShowIconPicker(CreateEditActivity activity, View v) {
        activity.showIconPickerBottomSheet();
    }

    public static void dispatchBackClick(CreateEditActivity activity, View v) {
        activity.onBackPressed();
    }

    public static void dispatchSaveClick(CreateEditActivity activity, View v) {
        activity.savePassword();
    }

    public static void dispatchGenerateClick(CreateEditActivity activity, View v) {
        // setText fires the password watchers, so the strength meter updates, and the cursor is
        // then moved to the end.
        String newPassword = activity.generateStrongPassword();
        activity.textPassword.setText(newPassword);
        activity.textPassword.setSelection(newPassword.length());
    }

    public static void dispatchUseTextLogo(CreateEditActivity activity, BottomSheetDialog dialog, View v) {
        activity.useTextLogo(dialog, v);
    }

    public static void dispatchIconPicked(CreateEditActivity activity, BottomSheetDialog dialog, String fileName) {
        activity.pickBrandIcon(dialog, fileName);
    }

    public static void dispatchFabLayout(CreateEditActivity activity, ExtendedFloatingActionButton fab) {
        activity.positionFabAboveNavBar(fab);
    }

    public static void callRunAutoIconSuggestion(CreateEditActivity activity) {
        activity.runAutoIconSuggestion();
    }

    public static void callUpdatePasswordStrength(CreateEditActivity activity, String password) {
        activity.updatePasswordStrength(password);
    }

    /**
     * Lets automatic icon suggestions run again.
     */
    public static void clearManualIconFlag(CreateEditActivity activity) {
        activity.isIconManuallySet = false;
    }

    /**
     * These accessors give helper classes the same icon state that savePassword writes into the
     * entry.
     */
    public static String getCurrentIconType(CreateEditActivity activity) {
        return activity.currentIconType;
    }

    public static void setCurrentIconType(CreateEditActivity activity, String type) {
        activity.currentIconType = type;
    }

    public static String getCurrentIconValue(CreateEditActivity activity) {
        return activity.currentIconValue;
    }

    public static void setCurrentIconValue(CreateEditActivity activity, String value) {
        activity.currentIconValue = value;
    }

    public static AutoCompleteTextView getTextTitle(CreateEditActivity activity) {
        return activity.textTitle;
    }

    public static ImageView getPasswordIconImage(CreateEditActivity activity) {
        return activity.passwordIconImage;
    }

    public static TextView getPasswordIconText(CreateEditActivity activity) {
        return activity.passwordIconText;
    }

    public static MaterialCardView getIconContainerCard(CreateEditActivity activity) {
        return activity.iconContainerCard;
    }

    public static SharedPreferences getSharedPrefs(CreateEditActivity activity) {
        return activity.sharedPrefs;
    }
}
