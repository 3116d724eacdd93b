/*
 * Gates entry on a logged-in flag in the launching intent, then builds a two-page ViewPager2
 * switched only by a bottom navigation bar, with a main toolbar that swaps places with a search
 * toolbar. After setup it runs a chain of prompts: notification permission, then
 * battery-optimization exemption, then an update check against the Firebase "update" node. Each
 * prompt is held back for 24 hours by a timestamp in SharedPreferences, and most dialog branches
 * hand control to the next step. Between onStart and onStop a user-status listener and a local
 * force-logout receiver are active, and the suspension dialog offers logout or a contact-admin
 * email. Public static bridges give helper classes, which receive the activity as an argument,
 * access to the private handlers.
 */
package com.garvira.password.saver.pro;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import callbacks.PageChangeCallback;
import listeners.UpdateCheckListener;
import receivers.LogoutReceiver;

public class HomeActivity extends AppCompatActivity {

    /**
     * Intent extra checked by isUserLoggedIn; an intent without it reads as false and is sent to
     * login. Screens opened from here that need the same gate get it set to true.
     */
    public static final String EXTRA_IS_LOGGED_IN = "USER_LOGGED_IN";

    /**
     * The preferences file stores, under the two keys below, the epoch-millisecond time each
     * prompt was last answered. A missing key reads as 0, so the first check always clears the
     * cooldown.
     */
    private static final String PREFS_NAME = "PermissionPrefs";
    private static final String KEY_LAST_BATTERY_DIALOG = "last_battery_dialog";
    private static final String KEY_LAST_NOTIFICATION_DIALOG = "last_notification_dialog";

    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 1001;
    /**
     * Matched in onRequestPermissionsResult to pick out the notification request's answer.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1002;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the L suffix makes the product a long for the
     * subtractions it is compared against.
     */
    private static final long DIALOG_COOLDOWN = 24 * 60 * 60 * 1000L;

    private MaterialToolbar mainToolbar, searchToolbar;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why setMenuVisibility checks it.
     */
    private Menu toolbarMenu;
    private ViewPager2 viewPager;
    private BottomNavigationView bottomNavigationView;
    private ExtendedFloatingActionButton fabAdd;

    private ActivityResultLauncher<Intent> batteryOptimizationLauncher;
    private ActivityResultLauncher<Intent> createEditLauncher;
    private BroadcastReceiver logoutReceiver;
    private SharedPreferences permissionPrefs;
    /**
     * Either a new fragment or the one restored for page 0; create/edit results, the options menu
     * and filterCategories all go through this reference.
     */
    private HomeFragment homeFragment;
    /**
     * No listener is attached here; checkForUpdates adds a one-shot read each time it runs.
     */
    private DatabaseReference updateRef;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        // The check comes before setContentView, so an unauthorized launch inflates nothing and
        // sets no fields. Because finish() runs inside onCreate, Android goes straight to
        // onDestroy, so onStart and onStop never touch the unset fields.
        if (!isUserLoggedIn()) {
            Toast.makeText(this, getString(R.string.toast_unauthorized_access), Toast.LENGTH_LONG).show();
            redirectToLogin();
            return;
        }


        setContentView(R.layout.home);

        // Enable edge-to-edge display
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT); // Also transparent nav bar

        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // Handle system bar insets for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> insets);

        // Only the app bar takes the status-bar height as top padding; its other paddings are
        // zeroed. For example, a 63px status bar gives padding (0, 63, 0, 0).
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.app_bar), (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });

        // Must run before FirebaseDatabase.getInstance below, which needs an initialized default
        // app.
        FirebaseApp.initializeApp(this); // Ensure Firebase is initialized

        // --- Get Shared Preferences & Firebase Reference ---
        permissionPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Points at the "update" node that checkForUpdates reads.
        updateRef = FirebaseDatabase.getInstance().getReference("update");

        // --- Initialize ActivityResultLaunchers ---
        batteryOptimizationLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onBatteryOptimizationResult
        );

        // The setup calls that follow all use the view fields assigned here, so this call has to
        // come first.
        initializeViews();

        // Like the battery launcher, this is registered in onCreate because
        // registerForActivityResult has to be called before the activity reaches STARTED.
        createEditLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleCreateEditResult
        );

        setupToolbar();
        setupViewPager();
        setupListeners();
        setupLogoutReceiver();

        // Runs last, after the views and launchers exist, because its dialogs and launchers depend
        // on them.
        requestPermissionsIfNeeded();

        // Handle back press using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes an open search toolbar; only a second press finishes the
                // activity.
                if (searchToolbar.getVisibility() == View.VISIBLE) {
                    toggleSearchView(false);
                } else {
                    finish();
                }
            }
        });

        // Edge-to-edge insets
        BottomNavigationView nav = findViewById(R.id.bottom_navigation);
        ExtendedFloatingActionButton fab = findViewById(R.id.fab_add);
        ViewPager2 paginator = findViewById(R.id.view_pager);

        // Pad the nav bar by the bottom system bar inset
        ViewCompat.setOnApplyWindowInsetsListener(nav, (v, insets) -> {
            // Only the bottom padding changes, so padding set in the layout on the other three
            // sides is kept.
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), bottomInset);
            return insets;
        });

        // Once the nav bar is measured, place the FAB above it and pad the ViewPager2 by its height
        nav.post(new ActionRunnable(this, nav, fab, paginator, 0));
    }

    /**
     * Does nothing while the nav bar still reports height 0, that is, before layout. Once
     * measured, the FAB is detached from any anchor, pinned bottom-end, and lifted by the nav
     * height plus fab_gap. For example, navH 168px and fab_gap 24px give a 192px bottom margin.
     * The pager gets navH as bottom padding, which resets its other paddings to 0.
     */
    public static void adjustNavigationViews(HomeActivity activity, BottomNavigationView nav, ExtendedFloatingActionButton fab, ViewPager2 paginator) {
        int navH = nav.getHeight();
        if (navH > 0) {
            CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            // lock to bottom-END
            lp.setAnchorId(View.NO_ID);
            lp.gravity  = Gravity.BOTTOM | Gravity.END;
            lp.bottomMargin = navH + activity.getResources()
                    .getDimensionPixelSize(R.dimen.fab_gap);
            fab.setLayoutParams(lp);
            paginator.setPadding(0, 0, 0, navH);
        }
    }

    /**
     * Only an explicit true passes; a missing extra defaults to false.
     */
    private boolean isUserLoggedIn() {
        Intent intent = getIntent();
        return intent.getBooleanExtra(EXTRA_IS_LOGGED_IN, false);
    }

    /**
     * After starting the login screen, finish removes this activity so back cannot return to it.
     */
    private void redirectToLogin() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    private void initializeViews() {
        mainToolbar = findViewById(R.id.toolbar);
        searchToolbar = findViewById(R.id.search_toolbar);
        searchEditText = findViewById(R.id.edittext_search);
        clearSearchButton = findViewById(R.id.button_clear_search);
        viewPager = findViewById(R.id.view_pager);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        fabAdd = findViewById(R.id.fab_add);
    }

    /**
     * Both toolbars get the theme's colorSurface, with white as the fallback when the attribute is
     * missing.
     */
    private void setupToolbar() {
        setSupportActionBar(mainToolbar);
        // Get color from theme attribute
        int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface, Color.WHITE);
        mainToolbar.setBackgroundColor(colorSurface);
        searchToolbar.setBackgroundColor(colorSurface);
    }

    /**
     * The order of the fragments list sets the page indices: 0 is home and 1 is the security
     * check. onNavigationItemSelected and onCreateOptionsMenu both rely on that order.
     */
    private void setupViewPager() {
        HomePagerAdapter adapter = new HomePagerAdapter(this);
        homeFragment = new HomeFragment();
        // After a recreate ViewPager2 shows the restored page ("f" + position), not a new fragment.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("f0");
        // ViewPager2 tags its fragments as "f" plus the item id, so after a recreate the page-0
        // instance is reused and the reference points at the fragment actually shown.
        if (restored != null) homeFragment = (HomeFragment) restored;
        SecurityCheckFragment securityCheckFragment = new SecurityCheckFragment();
        adapter.fragments.add(homeFragment);
        adapter.fragments.add(securityCheckFragment);

        viewPager.setAdapter(adapter);
        // Swiping is disabled, so the page changes only through the bottom navigation.
        viewPager.setUserInputEnabled(false);
    }
    /**
     * Reads the real exemption state instead of the result code, because the settings screen's
     * result does not report the choice. Neither branch continues to the update check.
     */
    private void onBatteryOptimizationResult(ActivityResult result) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Log.d("HomeActivity", "Battery optimizations disabled successfully.");
            // User granted permission. Record the time and end the flow.
            permissionPrefs.edit().putLong(KEY_LAST_BATTERY_DIALOG, System.currentTimeMillis()).apply();
        } else {
            Log.w("HomeActivity", "User did not disable battery optimizations.");
        }
    }



    /**
     * Only RESULT_OK triggers a reload; a cancelled create/edit screen leaves the list unchanged.
     */
    private void handleCreateEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (homeFragment != null) homeFragment.loadAndGroupPasswords();
        }
    }


    /**
     * The text watcher and page callback are shared helper classes built with this activity and an
     * integer argument. They reach back into this class through the static bridges at the end.
     */
    private void setupListeners() {
        fabAdd.setOnClickListener(this::openCreateEditScreen);
        searchToolbar.setNavigationOnClickListener(this::closeSearchFromNavigation);
        clearSearchButton.setOnClickListener(this::clearSearchText);
        searchEditText.addTextChangedListener(new MultiTextWatcher(this, 0));
        bottomNavigationView.setOnItemSelectedListener(this::onNavigationItemSelected);
        viewPager.registerOnPageChangeCallback(new PageChangeCallback(this, 2));

    }

    /**
     * The same action string is used in onStart, which re-registers this receiver after onStop has
     * unregistered it.
     */
    private void setupLogoutReceiver(){
        logoutReceiver = new LogoutReceiver(this, 1);
        IntentFilter filter = new IntentFilter("com.garvira.password.saver.pro.ACTION_FORCE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    // ==========================================================
    // == PERMISSION HANDLING LOGIC
    // ==========================================================

    private void requestPermissionsIfNeeded() {
        // Start with the notification permission check first.
        if (shouldRequestNotificationPermission()) {
            // Starts at most one dialog per call. Later steps are started from the dialog
            // callbacks and the permission result, so two prompts never show at once.
            requestNotificationPermission();
        }
        // If not needed, then check for battery optimizations.
        else if (shouldRequestBatteryOptimization()) {
            requestBatteryOptimizationExemption();
        }
        // If both checks pass, we can proceed to check for app updates.
        else {
            checkForUpdates(false);
        }
    }

    /**
     * Below API 33 notifications need no runtime permission, so it returns false there. Otherwise
     * the cooldown decides: last answered 10 hours ago gives 36,000,000 < 86,400,000, so false.
     */
    private boolean shouldRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return false; // Already granted, no need to ask.
        }
        long lastShown = permissionPrefs.getLong(KEY_LAST_NOTIFICATION_DIALOG, 0L);
        return System.currentTimeMillis() - lastShown >= DIALOG_COOLDOWN;
    }

    /**
     * Same cooldown rule as the notification check, but skipped entirely once the package is
     * already exempt.
     */
    private boolean shouldRequestBatteryOptimization() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
            return false; // Already exempted, no need to ask.
        }
        long lastShown = permissionPrefs.getLong(KEY_LAST_BATTERY_DIALOG, 0L);
        return System.currentTimeMillis() - lastShown >= DIALOG_COOLDOWN;
    }

    // Contains the logic to actually launch the permission dialog.
    private void requestNotificationPermission() {
        // Every path out of this dialog stamps the time. Allow does not continue the chain itself;
        // the next step waits for onRequestPermissionsResult.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Notification Permission Required")
                .setMessage("Please grant notification permission to receive important updates.")
                .setPositiveButton("Allow", (dialog, which) -> {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
                    permissionPrefs.edit().putLong(KEY_LAST_NOTIFICATION_DIALOG, System.currentTimeMillis()).apply();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    permissionPrefs.edit().putLong(KEY_LAST_NOTIFICATION_DIALOG, System.currentTimeMillis()).apply();
                    // After skipping this, check for battery next.
                    if (shouldRequestBatteryOptimization()) {
                        requestBatteryOptimizationExemption();
                    } else {
                        // If both are now handled or skipped, start the update check.
                        checkForUpdates(false);
                    }
                })
                .setOnCancelListener(dialog -> {
                    permissionPrefs.edit().putLong(KEY_LAST_NOTIFICATION_DIALOG, System.currentTimeMillis()).apply();
                    // On outside tap, proceed to the battery check.
                    if (shouldRequestBatteryOptimization()) {
                        requestBatteryOptimizationExemption();
                    } else {
                        // If battery is not needed, start the update check.
                        checkForUpdates(false);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, which happens when the system prompt is interrupted, is
        // treated as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // Log if permission was granted or denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("HomeActivity", "Notification permission granted.");
            } else {
                Log.w("HomeActivity", "Notification permission denied.");
                // Show a dialog explaining why the permission is important.
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Notification Permission Required")
                        .setMessage("Please grant notification permission to receive important updates.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            // After a denial the chain continues only from this OK button; the
                            // dialog sets no cancel handler.
                            if (shouldRequestBatteryOptimization()) {
                                requestBatteryOptimizationExemption();
                            } else {
                                checkForUpdates(false);
                            }
                        })
                        .show();
                // Its OK button takes the next step, as below.
                return;
            }

            // --- SEQUENCE CONTROL ---
            // After handling the result of the notification request, now check for battery optimizations.
            if (shouldRequestBatteryOptimization()) {
                requestBatteryOptimizationExemption();
            } else {
                // If neither is needed, we can now safely check for updates.
                checkForUpdates(false);
            }
        }

    }

    /**
     * Allow opens the system exemption screen for this package through the launcher and stamps the
     * time before any result arrives. Cancel and an outside tap skip straight to the update check.
     */
    private void requestBatteryOptimizationExemption() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Enable Background Notifications")
                .setMessage("To receive notifications even when the app is closed, please allow the app to run in the background.")
                .setPositiveButton("Allow", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    batteryOptimizationLauncher.launch(intent);
                    permissionPrefs.edit().putLong(KEY_LAST_BATTERY_DIALOG, System.currentTimeMillis()).apply();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    permissionPrefs.edit().putLong(KEY_LAST_BATTERY_DIALOG, System.currentTimeMillis()).apply();
                    checkForUpdates(false);
                })
                .setOnCancelListener(dialog -> {
                    permissionPrefs.edit().putLong(KEY_LAST_BATTERY_DIALOG, System.currentTimeMillis()).apply();
                    checkForUpdates(false);
                })
                .show();
    }


    // ==========================================================
    // == UPDATE CHECK LOGIC
    // ==========================================================

    private void checkForUpdates(boolean isManualCheck) {
        // Only manual checks show a toast; the automatic check at startup stays silent until
        // UpdateCheckListener acts.
        if (isManualCheck) {
            Toast.makeText(this, getString(R.string.toast_checking_updates), Toast.LENGTH_SHORT).show();
        }

        // A single-value listener fires once with the node's current data and is then removed, so
        // repeated checks do not pile up listeners.
        updateRef.addListenerForSingleValueEvent(new UpdateCheckListener(this, isManualCheck));
    }

    /**
     * Displays a dialog informing the user about a new update.
     * Includes a button to launch the update URL.
     *
     * @param title      The dialog title, or null for the default title.
     * @param updateMsg  The update message from the server.
     * @param extraInfo  Further text shown in the description.
     * @param updateUrl  The URL to the new version.
     */
    private void showUpdateDialog(String title, String updateMsg, String extraInfo, String updateUrl) {

        // A null title falls back to the default string and a null message becomes "". extraInfo
        // is passed into the format string as it is.
        String dialogTitle = title != null ? title : getString(R.string.dialog_update_title_default);
        String body = getString(R.string.dialog_update_description_format,
                updateMsg != null ? updateMsg : "", extraInfo);

        new MaterialAlertDialogBuilder(this)
                .setTitle(dialogTitle)
                .setMessage(body)
                .setPositiveButton(getString(R.string.button_update_now), (dialog, which) -> {
                    openUpdateLink(updateUrl);
                })
                .setNegativeButton(getString(R.string.button_later), null)
                .setCancelable(true)
                .show();
    }


    /**
     * Any exception from starting the view intent, such as no app handling the URL, becomes a
     * toast instead of a crash.
     */
    private void openUpdateLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.toast_update_link_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses getLongVersionCode from API 28 (P) and the int versionCode below that. -1 means the
     * package info lookup failed.
     */
    private long getCurrentVersionCode() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VersionCheck", "Could not get package info", e);
            return -1L; // Indicate that we couldn't get the version
        }
    }

    /**
     * Sets the same logged-in extra this activity checks. The result comes back through
     * createEditLauncher into handleCreateEditResult.
     */
    private void openCreateEditScreen(View v) {
        Intent intent = new Intent(getApplicationContext(), CreateEditActivity.class);
        intent.putExtra(HomeActivity.EXTRA_IS_LOGGED_IN, true);
        createEditLauncher.launch(intent);
    }

    private void closeSearchFromNavigation(View v) {
        toggleSearchView(false);
    }

    private void clearSearchText(View v) {
        searchEditText.setText("");
    }

    /**
     * Returns true for every item, so the selection is always shown. Ids other than the two pages
     * leave the current page unchanged.
     */
    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_home) {
            viewPager.setCurrentItem(0);
        } else if (itemId == R.id.nav_security) {
            viewPager.setCurrentItem(1);
        }
        return true;
    }



    /**
     * beginDelayedTransition has to run before the visibility changes so the swap is animated.
     * Closing also clears the query and hides the keyboard; the null check on imm guards both
     * keyboard calls.
     */
    private void toggleSearchView(boolean showSearch) {
        // Animate the toolbar switch for a smooth transition
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.toolbar_container), new Slide(Gravity.TOP));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (showSearch) {
            mainToolbar.setVisibility(View.GONE);
            searchToolbar.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
            if (imm != null) {
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            mainToolbar.setVisibility(View.VISIBLE);
            searchToolbar.setVisibility(View.GONE);
            searchEditText.setText(""); // Clear search text
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * The name is trimmed, so whitespace alone counts as empty. In that case the dialog stays open
     * with a toast.
     */
    private void setupContactSendListener(EditText editTextName, AlertDialog dialog, View view) {
        String name = editTextName.getText().toString().trim();
        if (!name.isEmpty()) {
            sendEmailToAdmin(name);
            dialog.dismiss();
        } else {
            Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A no-op until the menu has been inflated; only the search and sort items are affected.
     */
    public void setMenuVisibility(boolean visible) {
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.action_search).setVisible(visible);
            toolbarMenu.findItem(R.id.action_sort).setVisible(visible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before the visibility calls, because setMenuVisibility and the
        // fragment's update both depend on toolbarMenu. Page 0 lets the fragment decide; any other
        // page hides both items.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        this.toolbarMenu = menu;
        // Delegate menu visibility control to the active fragment
        if (viewPager.getCurrentItem() == 0 && homeFragment != null) {
            homeFragment.updateMenuForCurrentState();
        } else {
            setMenuVisibility(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        // Search, account, update check and settings are handled here. Every other item, including
        // the sort options, goes to the fragment and then to super.
        if (itemId == R.id.action_search) {
            toggleSearchView(true);
            return true;
        }

        if (itemId == R.id.action_account) {
            startActivity(new Intent(this, AccountActivity.class));
            return true;
        }

        if (itemId == R.id.action_check_updates) {
            checkForUpdates(true); // Trigger a manual update check
            return true;
        }

        if (itemId == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(HomeActivity.EXTRA_IS_LOGGED_IN, true);
            startActivity(intent);
            return true;
        }

        // Delegate sorting calls to the HomeFragment
        if (homeFragment != null && homeFragment.isAdded()) {
            // This single call now handles all sorting options from the menu.
            homeFragment.handleSortSelection(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The sort checkmark is rebuilt each time the menu is prepared. Any value other than
        // "date" or "count", null included, checks sort by name, since the equals calls are made
        // on the literals.
        if (homeFragment != null && homeFragment.isAdded()) {
            String sortBy = homeFragment.getCurrentSortBy();
            boolean ascending = homeFragment.isSortAscending();

            if ("date".equals(sortBy)) {
                menu.findItem(R.id.sort_by_date).setChecked(true);
            } else if ("count".equals(sortBy)) {
                menu.findItem(R.id.sort_by_count).setChecked(true);
            } else {
                menu.findItem(R.id.sort_by_name).setChecked(true);
            }

            MenuItem orderItem = menu.findItem(R.id.sort_order_ascending);
            if (orderItem != null) {
                orderItem.setChecked(ascending);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The dialog's buttons are created with null listeners, and the positive one is replaced after
     * show. That keeps the dialog open on Submit until a valid name is entered.
     */
    private void showNameInputDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_name_input, null);
        EditText editTextName = view.findViewById(R.id.edittext_name);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Contact Admin")
                .setMessage("Please enter your name to proceed with contacting the admin.")
                .setView(view)
                .setPositiveButton("Submit", null)
                .setNegativeButton("Cancel", null)
                .create();

        dialog.show();

        // getButton returns the button only after show has built the dialog, so this lookup has to
        // follow show.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);

        // The watcher gets the dialog and an integer argument; Submit starts disabled, and this
        // watcher is the only code attached that could re-enable it.
        editTextName.addTextChangedListener(new MultiTextWatcher(dialog, 1));

        positiveButton.setOnClickListener(v -> setupContactSendListener(editTextName, dialog, v));
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI restricts the chooser to email apps. The address,
     * subject and body, which contains the name twice, travel as extras.
     */
    private void sendEmailToAdmin(String userName) {
        String adminEmail = "admin@mail.example";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{adminEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Account Suspension Inquiry");
        intent.putExtra(Intent.EXTRA_TEXT,
                "Hello Admin,\n\nI am " + userName + ". " +
                        "My account has been suspended. Could you please provide details regarding the reason for my suspension? Thank you.\n\nBest regards,\n" + userName);

        // A failure to start the chooser becomes a toast instead of a crash.
        try {
            startActivity(Intent.createChooser(intent, "Send email"));
        } catch (Exception e) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        // The user-status listener runs only while the activity is visible; onStop stops it.
        super.onStart();
        // Start both listeners when the activity is visible
        FirebaseSyncManager syncManager = FirebaseSyncManager.getInstance();
        if (syncManager != null) {
            syncManager.startUserStatusListener(this);
        }
        IntentFilter filter = new IntentFilter("com.garvira.password.saver.pro.ACTION_FORCE_LOGOUT");
        // onCreate has registered it already; a second registration would handle each broadcast twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    @Override
    public void onStop() {
        // Unregistering here means force-logout broadcasts sent while the activity is stopped are
        // not received.
        super.onStop();
        // Stop both listeners
        FirebaseSyncManager syncManager = FirebaseSyncManager.getInstance();
        if (syncManager != null) {
            syncManager.stopUserStatusListener();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    /**
     * The status listener is stopped before sign-out. CLEAR_TASK together with NEW_TASK empties
     * the back stack, so the auth screen is the only screen left.
     */
    private void logoutSuspendedUser(DialogInterface dialog, int which) {
        FirebaseSyncManager syncManager = FirebaseSyncManager.getInstance();
        if (syncManager != null) {
            syncManager.stopUserStatusListener();
        }
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(HomeActivity.this, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openNameInputDialog(DialogInterface dialog, int which) {
        showNameInputDialog();
    }

    /**
     * Not cancelable, so the dialog closes only through Logout or Contact Admin, and the latter
     * opens the name dialog.
     */
    private void showSuspensionDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Account Suspended")
                .setMessage("Your account has been suspended by an administrator. You will be logged out. Please contact the admin to inquire about the reason for your suspension.")
                .setCancelable(false)
                .setPositiveButton("Logout", this::logoutSuspendedUser)
                .setNeutralButton("Contact Admin", this::openNameInputDialog)
                .show();
    }

    // ==========================================================
    // == STATIC BRIDGES FOR THE HELPER CLASSES
    // ==========================================================

    public static void onFirstButtonClick(HomeActivity activity, View v) {
        // Forwards to the private handler for the given activity; the same pattern applies to
        // every bridge below.
        activity.openCreateEditScreen(v);
    }

    public static void onSecondButtonClick(HomeActivity activity, View v) {
        activity.closeSearchFromNavigation(v);
    }

    public static void onThirdButtonClick(HomeActivity activity, View v) {
        activity.clearSearchText(v);
    }

    /**
     * Lets the helper holding the battery-settings result reach the private handler.
     */
    public static void onBatteryOptimizationResult(HomeActivity activity, ActivityResult result) {
        activity.onBatteryOptimizationResult(result);
    }

    public static void handleCreateEditResult(HomeActivity activity, ActivityResult result) {
        activity.handleCreateEditResult(result);
    }

    /**
     * The dialog and which arguments match a dialog click listener's signature and are ignored;
     * only the URL is used.
     */
    public static void openUpdateLink(HomeActivity activity, String url, DialogInterface dialog, int which) {
        activity.openUpdateLink(url);
    }

    public static void filterCategories(HomeActivity activity, String query) {
        // Forwards the search query to the home page's fragment through the stored homeFragment
        // reference.
        activity.homeFragment.filterCategories(query);
    }

    /**
     * Entry point for code outside this class, such as the user-status listener, to raise the
     * suspension dialog.
     */
    public static void showSuspensionDialog(HomeActivity activity) {
        activity.showSuspensionDialog();
    }

    public static long getCurrentVersionCode(HomeActivity activity) {
        // Gives the update listener the installed version code to compare with; -1 means it could
        // not be read.
        return activity.getCurrentVersionCode();
    }

    public static void showUpdateDialog(HomeActivity activity, String title, String updateMsg, String extraInfo, String updateUrl) {
        // Lets the update listener show the dialog with the values it read from the "update" node.
        activity.showUpdateDialog(title, updateMsg, extraInfo, updateUrl);
    }
}
