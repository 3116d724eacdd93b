/*
 * Hosts the settings screen: the activity applies the saved theme, pads its content for
 * edge-to-edge display and installs a preference fragment that persists into the "data"
 * preferences file. The fragment wires each preference to a handler and covers several flows.
 * Import goes from the document picker through the launcher's result handler to parseCsv, then
 * showImportModeDialog, then startImport, which runs an ImportTask on a single background thread.
 * Export is gated behind the master-password check in showPasswordConfirmDialog. exportCsv and
 * parseCsv share the name,url,username,password,note column layout, and loadPasswordList reads the
 * stored list from the "listmap" JSON string.
 */
package com.garvira.password.saver.pro;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only the activity shell lives here; every setting and the import and export logic sit in the
 * nested SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Determine the correct theme before anything else happens in the activity's lifecycle.
        SharedPreferences sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The "theme" key is written by the fragment's ListPreference into this same "data" file,
        // so a value chosen earlier is applied on the next launch; any value other than "light" or
        // "dark" falls to following the system.
        String theme = sharedPref.getString("theme", "system");
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default: // "system"
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        // Edge-to-edge is enabled and the night mode is set before super.onCreate, so the window
        // and theme are configured before the activity's views are created.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // With edge-to-edge on, content would draw under the status and navigation bars; padding
        // the root content view by the system-bar insets keeps the toolbar and list clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Tint the navigation bar with the theme's surface color
        TypedValue tv = new TypedValue();
        // With resolveRefs true, tv.data holds the resolved surface colour value that is then
        // passed as the navigation bar colour.
        getTheme().resolveAttribute(com.google.android.material.R.attr.colorSurface, tv, true);
        getWindow().setNavigationBarColor(tv.data);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
        }

        // On recreation the FragmentManager restores the existing fragment itself, so adding one
        // only when there is no saved state avoids stacking a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button, closing this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The fragment owns the single-thread executor, the main-thread handler and both result
     * launchers, which the listener and task objects it creates receive through the fragment
     * reference.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * A single thread runs import tasks one after another, off the main thread.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the main looper so work running on another thread, such as the toast in
         * parseCsv, can be posted back to the UI thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Registered in onCreate; when permission is granted it opens the import picker, and when
         * it is denied it only shows a toast.
         */
        ActivityResultLauncher<String> requestPermissionLauncher;
        /**
         * Registered in onCreate; its result is handled by a SettingsPreferenceListener created
         * with code 3.
         */
        private ActivityResultLauncher<Intent> openDocumentLauncher;
        SharedPreferences dataPrefs;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Force the fragment to use the correct SharedPreferences file regardless of the XML.
            getPreferenceManager().setSharedPreferencesName("data");
            // The file name must be set before the XML is inflated so that every preference reads
            // and writes "data" rather than the default preferences file.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            dataPrefs = requireActivity().getSharedPreferences("data", Context.MODE_PRIVATE);

            // Find the "theme" preference by its key and set its listener.
            ListPreference themePreference = findPreference("theme");
            if (themePreference != null) {
                // Returning true lets the preference save the new value, and the night mode
                // switches at once; an unrecognised value is still saved but leaves the mode
                // unchanged.
                themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    String theme = (String) newValue;

                    switch (theme) {
                        case "light":
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            break;
                        case "dark":
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                            break;
                        case "system":
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                            break;
                    }
                    return true;
                });
            } else {
                 Log.e("SettingsFragment", "Could not find ListPreference with key 'theme'. Please ensure the key in your root_preferences.xml is correct.");
            }

            // Prevent Screenshots Preference
            SwitchPreferenceCompat preventScreenshotsPref = findPreference("prevent_screenshots");
            if (preventScreenshotsPref != null) {
                // The change is routed through an AuthTaskCallbacks object built with code 4, the
                // fragment and the switch itself, rather than being accepted inline.
                preventScreenshotsPref.setOnPreferenceChangeListener(new AuthTaskCallbacks(4, this, preventScreenshotsPref));
            }

            // Auto lock timer
            androidx.preference.ListPreference autoTimerPref = findPreference("auto_lock_timer");
            if (autoTimerPref != null) {
                // Any chosen timer value is accepted and saved as is.
                autoTimerPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    return true;
                });
            }

            // Import button
            Preference importButton = findPreference("import_passwords");
            if (importButton != null) {
                importButton.setOnPreferenceClickListener(preference -> {
                    openImportPicker();
                    return true;
                });
            }

            // Export button
            Preference exportButton = findPreference("export_passwords");
            if (exportButton != null) {
                // Export needs the master password first; only after showPasswordConfirmDialog
                // verifies it does the listener built with code 1 receive the click.
                exportButton.setOnPreferenceClickListener(preference -> {
                    int dialogMessageRes = R.string.dialog_export_warning;
                    showPasswordConfirmDialog("Export Passwords", getString(dialogMessageRes), () -> {
                        new SettingsPreferenceListener(this, 1).onPreferenceClick(preference);
                    });
                    return true;
                });
            }

            // Clear All Data button
            Preference clearDataButton = findPreference("clear_all_data");
            if (clearDataButton != null) {
                // Clear-all-data and about-app clicks go to SettingsPreferenceListener instances
                // told apart only by the code passed in (4 and 5).
                clearDataButton.setOnPreferenceClickListener(new SettingsPreferenceListener(this, 4));
            }

            // About the App button
            Preference aboutAppButton = findPreference("about_app");
            if (aboutAppButton != null) {
                aboutAppButton.setOnPreferenceClickListener(new SettingsPreferenceListener(this, 5));
            }

            // App Version
            Preference appVersionPref = findPreference("app_version");
            if (appVersionPref != null) {
                try {
                    // The summary shows the installed versionName; if the package lookup fails, a
                    // "not available" string is shown instead.
                    PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
                    appVersionPref.setSummary(pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("SettingsFragment", "Could not get package info", e);
                    appVersionPref.setSummary(getString(R.string.text_not_available));
                }
            }
        }


        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Result launchers must be registered before the fragment reaches the started state,
            // which is why both are created here in onCreate.
            requestPermissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (!isGranted) {
                            Toast.makeText(getContext(), "Storage permission is required to save the file. Please enable it in settings.", Toast.LENGTH_LONG).show();
                        } else {
                            openImportPicker();
                        }
                    });
            openDocumentLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new SettingsPreferenceListener(this, 3));
        }

        /**
         * Writes the CSV text as a new Downloads entry through MediaStore and reports whether the
         * bytes were written.
         */
        boolean saveCsvToDownloads(String csvData) {
            // The name carries the current minute in a US-locale pattern, so two exports within
            // the same minute produce the same display name.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
            String fileName = "passwords-backup-" + timeStamp + ".csv";

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
            // RELATIVE_PATH exists only from Android 10 (API 29) on; older versions get the file
            // without a folder hint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            }

            // insert returns null if the provider refuses the row, and the method then returns
            // false without opening a stream.
            Uri uri = requireContext().getContentResolver()
                    .insert(MediaStore.Files.getContentUri("external"), values);

            if (uri != null) {
                // A null stream or any exception while writing also yields false; true means all
                // the UTF-8 bytes were written and the stream was closed.
                try (OutputStream os = requireContext().getContentResolver().openOutputStream(uri)) {
                    if (os != null) {
                        os.write(csvData.getBytes(StandardCharsets.UTF_8));
                        return true;
                    }
                } catch (Exception e) {
                    Log.e("SettingsFragment", "Error saving CSV file", e);
                }
            }
            return false;
        }

        /**
         * openDocumentLauncher must already be registered, so this is safe to call only after the
         * fragment's onCreate has run.
         */
        void openImportPicker() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The wildcard type lets the picker open at all, while EXTRA_MIME_TYPES narrows the
            // choice to CSV, JSON, plain-text and generic binary files.
            intent.setType("*/*"); // Allow all file types
            String[] mimeTypes = {"text/csv", "text/comma-separated-values", "application/json", "application/octet-stream", "text/plain"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            openDocumentLauncher.launch(intent);
        }

        /**
         * Returns an empty list for an empty stream and null for a missing required column or a
         * read error; each kept row becomes a map with the keys the stored password list uses.
         */
        ArrayList parseCsv(InputStream inputStream) {
            ArrayList<HashMap<String, Object>> newPasswords = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Only the first line is read as the header; reading then continues character by
                // character from the same reader.
                String header = reader.readLine();
                if (header == null) return newPasswords;

                // Column names are matched case-insensitively, so
                // "Name,URL,Username,Password,Note" gives indexes 0 to 4; an absent url, username
                // or note column gives -1, which getStringAt turns into an empty string.
                List<String> headers = Arrays.asList(header.toLowerCase(Locale.ROOT).split(","));
                int nameIndex     = headers.indexOf("name");
                int urlIndex      = headers.indexOf("url");
                int usernameIndex = headers.indexOf("username");
                int passwordIndex = headers.indexOf("password");
                int noteIndex     = headers.indexOf("note");

                // Without name and password columns the file is rejected, and the toast goes
                // through the main-thread handler because this may run off the UI thread.
                if (nameIndex == -1 || passwordIndex == -1) {
                    handler.post(() -> Toast.makeText(getContext(), R.string.toast_invalid_file, Toast.LENGTH_LONG).show());
                    return null;
                }

                // A small state machine: inQuotes decides whether commas, newlines and quotes end
                // a field or are kept as text, so `site,,bob,"p,1",x` yields five fields with p,1
                // intact.
                StringBuilder field = new StringBuilder();
                ArrayList<String> fields = new ArrayList<>();
                boolean inQuotes = false;
                int ch;
                while ((ch = reader.read()) != -1) {
                    char c = (char) ch;
                    if (inQuotes) {
                        // Inside quotes, a doubled quote stands for one literal quote, so `"a""b"`
                        // becomes a"b; any other following character is pushed back and closes the
                        // quoted section.
                        if (c == '\"') {
                            if (reader.markSupported()) {
                                reader.mark(1);
                                int next = reader.read();
                                if (next != -1 && (char) next == '\"') {
                                    field.append('\"');
                                } else {
                                    if (next != -1) reader.reset();
                                    inQuotes = false;
                                }
                            }
                        } else {
                            field.append(c);
                        }
                    } else {
                        // Outside quotes, either CR or LF ends a record; for CR, one extra
                        // character is read and pushed back unless it is LF, so CRLF counts as a
                        // single line break.
                        if (c == '\n' || c == '\r') {
                            if (ch == '\r' && reader.markSupported()) {
                                reader.mark(1);
                                int next = reader.read();
                                if (next != -1 && (char) next != '\n') reader.reset();
                            }
                            // The last field is added before the record is built, so a line with
                            // no comma still forms a one-field record.
                            fields.add(field.toString());
                            field.setLength(0);
                            if (!fields.isEmpty()) {
                                HashMap<String, Object> map = new HashMap<>();
                                String title    = getStringAt(fields.toArray(new String[0]), nameIndex);
                                String website  = getStringAt(fields.toArray(new String[0]), urlIndex);
                                String username = getStringAt(fields.toArray(new String[0]), usernameIndex);
                                String password = getStringAt(fields.toArray(new String[0]), passwordIndex);
                                String note     = getStringAt(fields.toArray(new String[0]), noteIndex);
                                // Rows with empty title, username and password, such as blank
                                // lines, are dropped; a row with only a URL or note is dropped
                                // too.
                                if (title.isEmpty() && username.isEmpty() && password.isEmpty()) { /* skip */ }
                                else {
                                    map.put("title", title); map.put("website", website);
                                    map.put("password", password); map.put("note", note);
                                    map.put("account", username); map.put("username", username);
                                    // The username is stored under both "account" and "username",
                                    // and exportCsv reads "account" first and then "username", so
                                    // imported rows export the same value.
                                    map.put("date", getString(R.string.text_imported_from_google));
                                    map.put("date_time", new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(new Date()));
                                    map.put("color", "#808080");
                                    // The logo is the first character of the title in upper case,
                                    // or a bullet when the title is empty.
                                    map.put("logo", title.isEmpty() ? "•" : title.substring(0, 1).toUpperCase());
                                    newPasswords.add(map);
                                }
                            }
                            // The field list is reset for the next record; field itself was
                            // already cleared.
                            fields.clear();
                        } else if (c == '\"') { inQuotes = true; }
                        else if (c == ',') { fields.add(field.toString()); field.setLength(0); }
                        else { field.append(c); }
                    }
                }
                // Handles a final record with no trailing line break; the same keep-or-drop rule
                // and map layout as the in-loop branch apply.
                if (!fields.isEmpty() || field.length() > 0) {
                    fields.add(field.toString());
                    HashMap<String, Object> map = new HashMap<>();
                    String title    = getStringAt(fields.toArray(new String[0]), nameIndex);
                    String website  = getStringAt(fields.toArray(new String[0]), urlIndex);
                    String username = getStringAt(fields.toArray(new String[0]), usernameIndex);
                    String password = getStringAt(fields.toArray(new String[0]), passwordIndex);
                    String note     = getStringAt(fields.toArray(new String[0]), noteIndex);
                    if (!title.isEmpty() || !username.isEmpty() || !password.isEmpty()) {
                        map.put("title", title); map.put("website", website);
                        map.put("password", password); map.put("note", note);
                        map.put("account", username); map.put("username", username);
                        map.put("date", getString(R.string.text_imported_from_google));
                        map.put("date_time", new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(new Date()));
                        map.put("color", "#808080");
                        map.put("logo", title.isEmpty() ? "•" : title.substring(0, 1).toUpperCase());
                        newPasswords.add(map);
                    }
                }
                return newPasswords;
            } catch (IOException e) {
                Log.e("SettingsFragment", "Error reading CSV file", e);
                return null;
            }
        }
        /**
         * Out-of-range indexes, including -1 for an absent column, and short rows give an empty
         * string instead of throwing.
         */
        private String getStringAt(String[] fields, int index) {
            if (index >= 0 && index < fields.length && fields[index] != null) return fields[index];
            return "";
        }

        /**
         * Merge passes false and Replace All passes true to startImport; an empty list only shows
         * a toast, and no dialog appears.
         */
        void showImportModeDialog(int existingCount, ArrayList newPasswords) {
            // Nothing to import: just show a message.
            if (newPasswords.isEmpty()) {
                Toast.makeText(getContext(), R.string.toast_no_new_passwords, Toast.LENGTH_SHORT).show();
                return;
            }
            // The message resource receives the current and incoming counts and is rendered as
            // HTML, so it may contain markup.
            String message = getString(R.string.dialog_import_mode_message, existingCount, newPasswords.size());

            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.dialog_import_mode_title)
                    .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton(R.string.button_merge, (dialog, which) -> {
                        startImport(newPasswords, false); // false for 'merge' mode
                    })
                    .setNegativeButton(R.string.button_replace_all, (dialog, which) -> {
                        startImport(newPasswords, true); // true for 'replace' mode
                    })
                    .setNeutralButton(R.string.button_cancel, null) // Add an explicit cancel button
                    .show();
        }

        // Starts the import in the chosen mode on the background executor.
        void startImport(ArrayList newPasswords, boolean replaceAll) {
            // Create progress dialog
            AlertDialog progressDialog = createProgressDialog(getString(R.string.progress_dialog_importing));
            // The dialog is shown before its views are looked up, because an AlertDialog's content
            // views can be found only once it has been shown.
            progressDialog.show();

            TextView progressLog = progressDialog.findViewById(R.id.text_progress_log);
            LinearProgressIndicator progressBar = progressDialog.findViewById(R.id.progress_bar);
            // The task gets the progress views and the dialog so it can report progress and close
            // the dialog itself; this method only hands the work to the executor.
            ImportTask importTask = new ImportTask(this, replaceAll, progressLog, progressBar, newPasswords, progressDialog);
            executor.execute(importTask);
        }

        /**
         * Reads the saved list from the "listmap" JSON string; a missing key parses as "[]",
         * giving an empty list.
         */
        ArrayList loadPasswordList() {
            String listMapJson = dataPrefs.getString("listmap", "[]");
            Type type = new PasswordListType().getType();
            ArrayList<HashMap<String, Object>> passwords = new Gson().fromJson(listMapJson, type);
            // If Gson yields null, a new empty list is returned, so callers never receive null.
            return passwords != null ? passwords : new ArrayList<>();
        }

        /**
         * Runs onConfirm only after the typed text matches the stored master-password hash and
         * salt; a wrong entry keeps the dialog open.
         */
        void showPasswordConfirmDialog(String title, String message, Runnable onConfirm) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_password_confirm, null);
            TextInputLayout textInputLayout = dialogView.findViewById(R.id.text_input_layout_confirm);
            TextInputEditText editTextPassword = dialogView.findViewById(R.id.edittext_password_confirm);

            AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setView(dialogView)
                    .setPositiveButton(R.string.button_confirm, null)
                    .setNegativeButton(R.string.button_cancel, null)
                    .create();

            // The watcher gets the layout that holds the error shown on a failed check, so editing
            // the field can act on that error.
            editTextPassword.addTextChangedListener(new ErrorClearingWatcher(textInputLayout));

            // The positive button is created with a null listener and replaced here, once it
            // exists, so a failed check does not auto-dismiss the dialog.
            dialog.setOnShowListener(dialogInterface -> {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(v -> {
                    SharedPreferences sharedPref = requireActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                    String storedPasswordHash = sharedPref.getString("master_password_hash", "");

                    String enteredPasswordRaw = Objects.requireNonNull(editTextPassword.getText()).toString();
                    // The stored hash and salt default to empty strings when absent, and the
                    // result depends only on what matchesPasswordHash returns for these three
                    // values.
                    boolean verified = AccountActivity.matchesPasswordHash(enteredPasswordRaw, storedPasswordHash, sharedPref.getString("password_salt", ""));

                    // The dialog is dismissed before onConfirm runs, so any dialog opened by the
                    // confirmed action is not stacked on this one.
                    if (!verified) {
                        textInputLayout.setError(getString(R.string.toast_invalid_password));
                    } else {
                        dialog.dismiss();
                        onConfirm.run();
                    }
                });
            });
            dialog.show();
        }

        /**
         * Produces text in the same column layout that parseCsv requires, so an export can be
         * imported again.
         */
        static String exportCsv(ArrayList<HashMap<String, Object>> passwords) {
            StringBuilder csv = new StringBuilder();
            // These names match the header lookups in parseCsv, which needs at least name and
            // password.
            csv.append("name,url,username,password,note\n");
            for (HashMap<String, Object> item : passwords) {
                String title = getMapString(item, "title");
                String website = getMapString(item, "website");
                String password = getMapString(item, "password");
                String note = getMapString(item, "note");
                // An entry saved with only "username" still exports its username through the
                // fallback below.
                String username = getMapString(item, "account");
                if (username.isEmpty()) {
                    username = getMapString(item, "username");
                }
                // Each value passes through escapeCsv, so title Mail, empty url, username bob,
                // password p,1 and an empty note give the row `Mail,,bob,"p,1",`.
                csv.append(escapeCsv(title)).append(",")
                        .append(escapeCsv(website)).append(",")
                        .append(escapeCsv(username)).append(",")
                        .append(escapeCsv(password)).append(",")
                        .append(escapeCsv(note)).append("\n");
            }
            return csv.toString();
        }

        /**
         * A missing key, a null value or a null map gives an empty string; any other value goes
         * through String.valueOf, so an Integer 5 becomes "5".
         */
        static String getMapString(HashMap<String, ?> map, String key) {
            if (map != null && map.containsKey(key)) {
                Object value = map.get(key);
                if (value != null) return String.valueOf(value);
            }
            return "";
        }

        /**
         * Escapes a string for safe inclusion in a CSV field.
         * Per RFC 4180: if the value contains a comma, double-quote, or newline,
         * it must be enclosed in double quotes. Any double-quotes inside the value
         * must be doubled (escaped) as "".
         */
        private static String escapeCsv(String value) {
            // A carriage return also triggers quoting, matching the CR handling in parseCsv; for
            // example 5"x becomes "5""x".
            String s = value.toString();
            if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }

        /**
         * The title is set on the inflated layout, and the dialog cannot be dismissed by back or
         * an outside tap, so only code can close it; the caller must show it.
         */
        AlertDialog createProgressDialog(String title) {
            View progressView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
            TextView titleView = progressView.findViewById(R.id.text_progress_title);
            titleView.setText(title);
            return new MaterialAlertDialogBuilder(requireContext())
                    .setView(progressView)
                    .setCancelable(false)
                    .create();
        }
    }
}
