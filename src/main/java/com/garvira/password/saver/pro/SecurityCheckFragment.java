/*
 * Scans the entries of the saved password list, which is stored as a Gson JSON array in shared
 * preferences, and lets the user fix some of the problems it finds. A scan runs on a single worker
 * thread in two phases. The local phase finds true duplicates, inconsistent names, and weak or
 * reused passwords. The online phase then checks each password against a breach range lookup.
 * Every UI update is posted to a main-thread Handler. When the connection drops, the scan pauses;
 * a connectivity broadcast resumes it, or the user can show only the local results. Results are
 * saved to preferences and reloaded on resume. Fixes rewrite the saved list on the worker, then
 * update the results and the score on the main thread.
 */
package com.garvira.password.saver.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implements DuplicateFixListener so that result rows can call back into onFixTrueDuplicate and
 * onFixInconsistentName. Most state belongs to each instance. The scan-running flag, the worker
 * and the last progress values are static, so they outlive any single instance of this screen.
 */
public class SecurityCheckFragment extends Fragment implements DuplicateFixListener {

    private static final String TAG = "SecurityCheckFragment";
    /**
     * This is the same preferences file that holds the entry list under KEY_LIST_MAP, so scan
     * results are stored next to the data they describe.
     */
    private static final String PREFS_NAME = "data";
    private static final String KEY_LIST_MAP = "listmap";
    /**
     * The three result keys hold Gson JSON arrays. KEY_IS_OFFLINE_SCAN records whether the saved
     * findings lack the online check, so the offline warning can be shown again when they reload.
     */
    private static final String KEY_LAST_VULNERABILITY_RESULTS = "last_scan_results";
    private static final String KEY_RECYCLER_STATE = "recycler_state";
    private static final String KEY_LAST_TRUE_DUPLICATE_RESULTS = "last_true_duplicate_results";
    private static final String KEY_LAST_INCONSISTENT_NAME_RESULTS = "last_inconsistent_name_results";
    private static final String KEY_IS_OFFLINE_SCAN = "is_offline_scan";

    /**
     * Looked up at the end of normalizeTitle, after stripping, so keys must already be in
     * normalized form. For example, "x.com" normalizes to "x" and then maps to "twitter", which
     * places it in the same group as an entry titled "Twitter".
     */
    private static final Map<String, String> TITLE_ALIASES = new HashMap<>();
    static {
        TITLE_ALIASES.put("twitter", "twitter");
        TITLE_ALIASES.put("x", "twitter");
    }

    /**
     * Every view change made on behalf of the worker is posted through this main-thread handler.
     * onDestroy empties its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences sharedPrefs;
    // The scan's worker takes its texts from here, as it can outlast this screen's attachment
    private Context appContext;
    /**
     * Each entry is a field map with keys such as title, account, username, password, website and
     * note. The list is replaced by loadPasswords and by each applied fix, and the worker reads it
     * during a scan.
     */
    private ArrayList<HashMap<String, Object>> allPasswords;

    // UI Components
    private MaterialButton startScanButton, stopScanButton, clearResultsButton, fixAllButton, showOfflineResultsButton;
    private CircularProgressIndicator scanProgressBar, finalScoreProgressBar;
    private RecyclerView resultsRecyclerView;
    private TextView subtitleTextView, scanStatusTextView, scanCountTextView, scanPercentageTextView;
    private TextView finalScorePercentageTextView, securityAdviceTextView, internetStatusTextView, offlineWarningTextView;
    private View initialStateLayout, scanningLayout, resultsStateLayout;

    // Adapter and data
    private SecurityResultsAdapter adapter;
    /**
     * The worker assigns the duplicate, name and offline lists. The main thread reads them only
     * after the handler post that follows those assignments.
     */
    private List<Vulnerability> currentVulnerabilities = new ArrayList<>();
    private List<TrueDuplicateGroup> currentTrueDuplicates = new ArrayList<>();
    private List<InconsistentNameGroup> currentInconsistentNames = new ArrayList<>();
    /**
     * Local findings are kept apart from the online ones, so a paused scan can still show results
     * without its online half.
     */
    private List<Vulnerability> offlineVulnerabilities = new ArrayList<>();
    /**
     * Scroll position, captured in onPause or taken from the saved bundle.
     * setupResultsRecyclerView applies it once, the next time results fill the list.
     */
    private Parcelable recyclerViewState;

    // Thread management
    private static final AtomicBoolean isScanRunning = new AtomicBoolean(false);
    /**
     * Checked by the worker between steps. Each new scan resets it in startFullScan.
     */
    private final AtomicBoolean isScanCancelled = new AtomicBoolean(false);
    /**
     * Set by the worker or by continueToOnlineScan when there is no network. It is cleared by the
     * connectivity receiver, by the offline-results button and at the start of a new scan.
     */
    private final AtomicBoolean isScanPausedForInternet = new AtomicBoolean(false);
    /**
     * Shared by scans and fixes. getExecutor rebuilds it after shutdownNow.
     */
    private static ExecutorService executor;

    /**
     * Static, so updateUiStateOnResume can repaint the scanning view after the screen is
     * recreated. updateScanProgress writes these values, and startFullScan seeds them.
     */
    private static volatile String lastStatusMessage = "";
    private static volatile String lastCountMessage = "";
    private static volatile int lastProgressValue = 0;

    // The result of the edit screen is not used here
    private final ActivityResultLauncher<Intent> editItemLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            }
    );

    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes are heard only
     * while the screen is in the foreground.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resume a scan that was paused for missing internet once the connection is back
            if (isScanPausedForInternet.get() && isNetworkAvailable()) {
                // The flag is cleared before resuming so that a second broadcast arriving soon
                // after does not start the online phase twice.
                isScanPausedForInternet.set(false);
                internetStatusTextView.setVisibility(View.GONE);
                stopScanButton.setVisibility(View.VISIBLE);
                showOfflineResultsButton.setVisibility(View.GONE);
                // resumeOnlineScan makes findCompromisedPasswords run again from the first entry;
                // lookups done before the pause are repeated.
                handler.post(() -> resumeOnlineScan());
            }
        }
    };

    /**
     * Sorts duplicate groups and name groups so that the most complete entry comes first. That
     * entry is the one kept when merging, and its title becomes the standard name.
     */
    private final Comparator<HashMap<String, Object>> bestItemComparator = this::compareByCompleteness;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_check, container, false);
        // Fetched here rather than in onAttach because every later use of sharedPrefs comes after
        // view creation.
        sharedPrefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The application context stays usable if the worker finishes after this screen detaches.
        appContext = requireContext().getApplicationContext();
        initializeViews(view);
        // The scroll state written by onSaveInstanceState is carried over into the recreated
        // instance here.
        if (savedInstanceState != null) {
            recyclerViewState = savedInstanceState.getParcelable(KEY_RECYCLER_STATE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each onResume registers the receiver and each onPause unregisters it, which keeps the
        // pair balanced.
        requireContext().registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateUiStateOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(networkChangeReceiver);
        if (resultsRecyclerView != null && resultsRecyclerView.getLayoutManager() != null) {
            // Capturing the state here, and not only in onSaveInstanceState, lets the position
            // come back after returning from another screen. On resume the results list is rebuilt
            // and this state is applied.
            recyclerViewState = resultsRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running scan ends with this screen, whose views its steps update
        if (isScanRunning.get()) cancelScan();
        // This also drops the reset that cancelScan just posted, together with any queued progress
        // updates that would touch the views.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a state that was captured in onPause and not yet applied is written.
        if (recyclerViewState != null) {
            outState.putParcelable(KEY_RECYCLER_STATE, recyclerViewState);
        }
    }

    private void initializeViews(View v) {
        startScanButton = v.findViewById(R.id.button_start_scan);
        stopScanButton = v.findViewById(R.id.button_stop_scan);
        showOfflineResultsButton = v.findViewById(R.id.button_show_offline_results);
        clearResultsButton = v.findViewById(R.id.button_clear_results);
        fixAllButton = v.findViewById(R.id.button_fix_all_issues);
        resultsRecyclerView = v.findViewById(R.id.recyclerview_security_results);
        subtitleTextView = v.findViewById(R.id.text_security_subtitle);
        scanStatusTextView = v.findViewById(R.id.text_scan_status);
        scanCountTextView = v.findViewById(R.id.text_scan_count);
        scanPercentageTextView = v.findViewById(R.id.text_scan_percentage);
        finalScorePercentageTextView = v.findViewById(R.id.text_final_score_percentage);
        securityAdviceTextView = v.findViewById(R.id.text_security_advice);
        internetStatusTextView = v.findViewById(R.id.text_internet_status);
        offlineWarningTextView = v.findViewById(R.id.text_offline_warning);
        initialStateLayout = v.findViewById(R.id.layout_initial_state);
        scanningLayout = v.findViewById(R.id.layout_scanning);
        resultsStateLayout = v.findViewById(R.id.layout_results_state);
        scanProgressBar = v.findViewById(R.id.progress_scan_circular);
        finalScoreProgressBar = v.findViewById(R.id.progress_final_score);

        // Every click handler forwards to the scan or fix method named after it; none does work of
        // its own.
        startScanButton.setOnClickListener(this::onStartScanClicked);
        stopScanButton.setOnClickListener(this::onCancelScanClicked);
        clearResultsButton.setOnClickListener(this::onClearResultsClicked);
        showOfflineResultsButton.setOnClickListener(this::onShowOfflineClicked);
        fixAllButton.setOnClickListener(this::onFixAllClicked);
    }

    /**
     * Shows exactly one of the three layouts. The Fix All button is hidden here in every state,
     * and only displayResults makes it visible again, when groups exist.
     */
    private void setUiState(ScanState state) {
        initialStateLayout.setVisibility(state == ScanState.INITIAL ? View.VISIBLE : View.GONE);
        scanningLayout.setVisibility(state == ScanState.SCANNING ? View.VISIBLE : View.GONE);
        resultsStateLayout.setVisibility(state == ScanState.RESULTS ? View.VISIBLE : View.GONE);
        startScanButton.setVisibility(state == ScanState.INITIAL || state == ScanState.RESULTS ? View.VISIBLE : View.GONE);
        clearResultsButton.setVisibility(state == ScanState.RESULTS ? View.VISIBLE : View.GONE);
        fixAllButton.setVisibility(View.GONE);
        // Entering SCANNING resets the visible progress to zero and the pause controls to their
        // running form. The other states leave these views as they are.
        if (state == ScanState.SCANNING) {
            scanProgressBar.setProgress(0);
            scanPercentageTextView.setText("0%");
            stopScanButton.setVisibility(View.VISIBLE);
            showOfflineResultsButton.setVisibility(View.GONE);
            internetStatusTextView.setVisibility(View.GONE);
        }
        startScanButton.setText(state == ScanState.RESULTS ? getString(R.string.button_rescan) : getString(R.string.button_start_scan));
    }

    private void onStartScanClicked(View view) {
        startFullScan();
    }

    private void onCancelScanClicked(View view) {
        cancelScan();
    }

    private void onClearResultsClicked(View view) {
        clearResults();
    }

    /**
     * Ends a paused scan and shows only the local findings. shutdownNow also interrupts anything
     * running or queued on the shared worker, and the next getExecutor call builds a new one.
     */
    private void onShowOfflineClicked(View view) {
        isScanPausedForInternet.set(false);
        isScanCancelled.set(true);
        isScanRunning.set(false);
        // The worker is stopped before the results are saved, so a still-running online step
        // cannot post its own results afterwards.
        if (executor != null) executor.shutdownNow();
        displayOfflineResults();
    }

    private void onFixAllClicked(View view) {
        showFixAllIssuesConfirmationDialog();
    }

    /**
     * Single-threaded, so scan phases and fixes run one at a time, in the order they were
     * submitted.
     */
    private ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    private void resetToInitialState() {
        setUiState(ScanState.INITIAL);
        if (adapter != null) {
            // The size is read before clearing because notifyItemRangeRemoved needs the count of
            // rows that were removed.
            int size = adapter.items.size();
            adapter.items.clear();
            adapter.notifyItemRangeRemoved(0, size);
        }
        // Reloading updates the start button and the subtitle to match the current number of
        // entries.
        loadPasswords();
    }

    /**
     * Returns false when the fragment is detached. The worker's loop treats that as lost
     * connectivity and pauses. A connection that is still connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        if (getContext() == null) return false;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Runs on the main thread. It refuses a second start while the static flag is set, and reloads
     * entries so the scan uses the current saved list. It also refuses when there are no entries.
     * The local phase is then handed to the worker.
     */
    private void startFullScan() {
        if (isScanRunning.get()) {
            Toast.makeText(getContext(), R.string.toast_scan_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

        loadPasswords();
        if (allPasswords.isEmpty()) {
            Toast.makeText(getContext(), R.string.toast_no_passwords_to_scan, Toast.LENGTH_SHORT).show();
            return;
        }

        isScanCancelled.set(false);
        isScanPausedForInternet.set(false);
        // The flag is set before the work is submitted, so a quick second tap is already rejected.
        isScanRunning.set(true);

        // Seeded before the view switches, so a resume during the first step repaints the
        // initializing text.
        lastProgressValue = 0;
        lastStatusMessage = getString(R.string.scan_status_initializing);
        lastCountMessage = "";

        setUiState(ScanState.SCANNING);
        getExecutor().execute(this::startOfflineScan);
    }

    /**
     * Runs on the worker. Duplicates are found first because findInconsistentNames leaves out
     * their members. The weak and reused pass comes last and sleeps for each entry.
     */
    private void startOfflineScan() {
        currentTrueDuplicates = findTrueDuplicates();
        currentInconsistentNames = findInconsistentNames(allPasswords, currentTrueDuplicates);
        offlineVulnerabilities = findWeakAndReusedPasswords();

        // A cancel during these steps stops here, before the online phase runs and before anything
        // is saved.
        if (isScanCancelled.get()) return;
        // The network check and the view changes have to run on the main thread, so the next phase
        // is posted rather than called.
        handler.post(this::continueToOnlineScan);
    }

    /**
     * Runs on the worker. If the lookup returned early because of a pause or a cancel, nothing is
     * saved. After a pause, this method runs again from the beginning once the scan resumes.
     */
    private void runOnlineVulnerabilityCheck() {
        List<Vulnerability> onlineVulnerabilities = findCompromisedPasswords(allPasswords);
        if (isScanCancelled.get() || isScanPausedForInternet.get()) return;
        List<Vulnerability> combined = new ArrayList<>(offlineVulnerabilities);
        combined.addAll(onlineVulnerabilities);
        // distinct() relies on Vulnerability's equals to drop findings repeated between the local
        // and the online lists.
        currentVulnerabilities = combined.stream().distinct().collect(Collectors.toList());
        handler.post(this::displayOnlineScanResults);
    }
    
    /**
     * The running flag is cleared first, so a resume after this point shows the stored results
     * rather than the scanning view.
     */
    private void saveAndDisplayResults(List<Vulnerability> vulnerabilities, List<TrueDuplicateGroup> duplicates, List<InconsistentNameGroup> inconsistentNames, boolean isOffline) {
        isScanRunning.set(false);
        saveResultsToPrefs(vulnerabilities, duplicates, inconsistentNames, isOffline);
        displayResults(vulnerabilities, duplicates, inconsistentNames, isOffline);
    }

    /**
     * last_password_count is the baseline that updateUiStateOnResume compares against to detect
     * added or removed entries. last_issue_count adds up all three lists: for example, 2 findings,
     * 1 duplicate group and 1 name group give 4. apply() writes in the background.
     */
    private void saveResultsToPrefs(List<Vulnerability> vulnerabilities, List<TrueDuplicateGroup> duplicates, List<InconsistentNameGroup> inconsistentNames, boolean isOffline) {
        Gson gson = new Gson();
        sharedPrefs.edit()
                .putString(KEY_LAST_VULNERABILITY_RESULTS, gson.toJson(vulnerabilities))
                .putString(KEY_LAST_TRUE_DUPLICATE_RESULTS, gson.toJson(duplicates))
                .putString(KEY_LAST_INCONSISTENT_NAME_RESULTS, gson.toJson(inconsistentNames))
                .putBoolean(KEY_IS_OFFLINE_SCAN, isOffline) // SAVE THE SCAN TYPE
                .putInt("last_issue_count", vulnerabilities.size() + duplicates.size() + inconsistentNames.size())
                .putInt("last_password_count", allPasswords.size())
                .apply();
    }
    
    /**
     * With a scan running, repaints the scanning view from the static last-progress fields and
     * adds the pause controls when needed. Otherwise it reloads entries and either restores the
     * saved results or shows the start view.
     */
    private void updateUiStateOnResume() {
        if (isScanRunning.get()) {
            setUiState(ScanState.SCANNING);
            updateScanProgress(lastStatusMessage, lastCountMessage, lastProgressValue);
            if (isScanPausedForInternet.get()) {
                internetStatusTextView.setVisibility(View.VISIBLE);
                stopScanButton.setVisibility(View.GONE);
                showOfflineResultsButton.setVisibility(View.VISIBLE);
            }
        } else {
            loadPasswords(); // Refresh the password list and its count

            if (sharedPrefs.contains(KEY_LAST_VULNERABILITY_RESULTS)) {
                // Check if password count has changed
                int savedPasswordCount = sharedPrefs.getInt("last_password_count", -1);
                // -1 means no count was saved, so the check is skipped. Any difference, for
                // example 12 saved and 13 now, discards the results, because their items may no
                // longer match the list.
                if (savedPasswordCount != -1 && allPasswords.size() != savedPasswordCount) {
                    clearResults(); // Data has changed, clear old results
                    Toast.makeText(getContext(), R.string.toast_data_changed_rescan, Toast.LENGTH_LONG).show();
                    return; // Do not load results, start fresh
                }
                loadAndDisplayLastScanResults();
            } else {
                setUiState(ScanState.INITIAL);
            }
        }
    }

    /**
     * Must run on the main thread. The values are stored in the static fields first, so a
     * recreated screen can repaint the same step.
     */
    private void updateScanProgress(String status, String count, int progress) {
        lastStatusMessage = status;
        lastCountMessage = count;
        lastProgressValue = progress;

        scanStatusTextView.setText(status);
        scanCountTextView.setText(count);
        // The animated setter keeps the bar moving smoothly between the per-entry steps.
        scanProgressBar.setProgressCompat(progress, true);
        scanPercentageTextView.setText(progress + "%");
    }

    private void displayOfflineResults() {
        isScanRunning.set(false);
        // Copies the local findings so that later changes to currentVulnerabilities do not reach
        // offlineVulnerabilities.
        currentVulnerabilities = new ArrayList<>(offlineVulnerabilities);
        saveAndDisplayResults(currentVulnerabilities, currentTrueDuplicates, currentInconsistentNames, true);
    }

    private void displayOnlineScanResults() {
        saveAndDisplayResults(currentVulnerabilities, currentTrueDuplicates, currentInconsistentNames, false);
    }
    
    /**
     * Used both for a fresh scan and for reloaded results. The score depends only on
     * vulnerabilities; duplicates and name groups affect only the Fix All button and the list.
     */
    private void displayResults(List<Vulnerability> vulnerabilities, List<TrueDuplicateGroup> duplicates, List<InconsistentNameGroup> inconsistentNames, boolean isOfflineScan) {
        setUiState(ScanState.RESULTS);
        
        int score = calculateSecurityScore(vulnerabilities);
        finalScorePercentageTextView.setText(String.valueOf(score));
        finalScoreProgressBar.setProgressCompat(score, true);
        setSecurityAdvice(score);

        offlineWarningTextView.setVisibility(isOfflineScan ? View.VISIBLE : View.GONE);
        
        // Control visibility of the "Fix All" button
        boolean hasIssues = (duplicates != null && !duplicates.isEmpty()) || (inconsistentNames != null && !inconsistentNames.isEmpty());
        fixAllButton.setVisibility(hasIssues ? View.VISIBLE : View.GONE);

        List<Object> displayList = buildDisplayList(vulnerabilities, duplicates, inconsistentNames);
        // With nothing to list, the list view is hidden and the subtitle reports no issues. The
        // score and advice set above still show.
        if (displayList.isEmpty()) {
            resultsRecyclerView.setVisibility(View.GONE);
            subtitleTextView.setText(getString(R.string.security_check_subtitle_no_issues));
        } else {
            setupResultsRecyclerView(displayList);
        }
    }

    // --- Scan Implementation Logic (Helper Methods) ---

    private List<Vulnerability> findCompromisedPasswords(List<HashMap<String, Object>> passwordList) {
        List<Vulnerability> compromised = new ArrayList<>();
        int total = passwordList.size();
        if (total == 0) return compromised;

        for (int i = 0; i < total; i++) {
            if (isScanCancelled.get()) break;

            if (!isNetworkAvailable()) {
                isScanPausedForInternet.set(true);
                // The online half runs from 50 to 100. With 8 entries and the connection lost
                // before i = 2: 2/8*50 = 12.5, truncated to 12, gives 62.
                int progress = 50 + (int)(((double)i / total) * 50);
                handler.post(() -> showInternetPausedState(progress));
                return compromised;
            }

            final int index = i;
            // Progress is posted before the lookup, so the count shows the entry currently being
            // checked.
            handler.post(() -> updateOnlineCheckProgress(index, total));

            HashMap<String, Object> item = passwordList.get(i);
            String password = getStringFromMap(item, "password");

            if (!password.isEmpty() && isPasswordPwned(password)) {
                // The finding holds the map taken from the list that was passed in, and the caller
                // passes allPasswords itself.
                compromised.add(new Vulnerability(appContext.getString(R.string.vulnerability_type_compromised), item));
            }
        }
        return compromised.stream().distinct().collect(Collectors.toList());
    }
    
    private void showInternetPausedState(int progress) {
        internetStatusTextView.setVisibility(View.VISIBLE);
        stopScanButton.setVisibility(View.GONE);
        showOfflineResultsButton.setVisibility(View.VISIBLE);
        updateScanProgress(getString(R.string.scan_status_internet_disconnected), getString(R.string.scan_status_paused), progress);
    }

    private void updateOnlineCheckProgress(int i, int total) {
        String status = getString(R.string.scan_status_checking_online);
        String count = getString(R.string.scan_count_format, (i + 1), total);
        int progress = 50 + (int)(((double)(i + 1) / total) * 50);
        updateScanProgress(status, count, progress);
    }

    private List<Vulnerability> findWeakAndReusedPasswords() {
        List<Vulnerability> vulnerable = new ArrayList<>();
        Map<String, List<HashMap<String, Object>>> reusedPasswordCheckMap = new HashMap<>();
        int total = allPasswords.size();
        if (total == 0) return vulnerable;

        // Gson needs the TypeToken to keep the element type of the generic list in the round trip
        // below.
        Gson gson = new Gson();
        final Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();

        ArrayList<HashMap<String, Object>> workingCopy = new ArrayList<>(allPasswords);
        if (!workingCopy.isEmpty()) {
            // Works on a JSON round-trip copy, so the maps stored in findings are separate objects
            // from those in allPasswords. Numeric values come back as Double.
            workingCopy = gson.fromJson(gson.toJson(allPasswords), type);
        }

        for (int i = 0; i < total; i++) {
            if (isScanCancelled.get()) break;
            // Throttle each step of the local scan
            final long throttleMs = 5000 / total;
            // The pause is 5000/total ms, with a 10 ms floor. 100 entries sleep 50 ms each, about
            // 5 s in all; 1000 entries would get 5 ms, raised to 10. An interrupt from shutdownNow
            // ends the loop and keeps the thread's interrupt flag set.
            try { Thread.sleep(Math.max(10, throttleMs)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            
            final int index = i;
            handler.post(() -> updateLocalAnalysisProgress(index, total));

            HashMap<String, Object> item = workingCopy.get(i);
            String password = getStringFromMap(item, "password");

            if (!password.isEmpty()) {
                // Counts UTF-16 chars: "abc123" (6) is weak, "abcd1234" (8) is not. Entries with
                // empty passwords are skipped for both checks.
                if (password.length() < 8) {
                    vulnerable.add(new Vulnerability(appContext.getString(R.string.vulnerability_type_weak), item));
                }
                // The key is the exact, case-sensitive password. The list that
                // SecurityCheckStaticMapper returns for a new key receives this item and every
                // later item with the same password.
                reusedPasswordCheckMap.computeIfAbsent(password, new SecurityCheckStaticMapper(9)).add(item);
            }
        }

        // Each list holds all the entries that share one password. The predicate chooses which
        // lists count, and the consumer records findings into vulnerable.
        reusedPasswordCheckMap.values().stream()
                .filter(new SecurityCheckPredicate(4))
                .forEach(new SecurityCheckConsumer(this, vulnerable, 0));

        return vulnerable.stream().distinct().collect(Collectors.toList());
    }

    private void updateLocalAnalysisProgress(int i, int total) {
        String status = getString(R.string.scan_status_analyzing_local);
        String count = getString(R.string.scan_count_format, (i + 1), total);
        // The local half maps onto 0–50: with total 4 and i = 0, (1/4)*50 gives 12.
        int progress = (int)(((double)(i + 1) / total) * 50);
        updateScanProgress(status, count, progress);
    }

    /**
     * Keeps the entries that pass SecurityCheckFilter and groups them by the key
     * SecurityCheckMapper computes. It keeps the groups that SecurityCheckPredicate accepts and
     * turns each into a TrueDuplicateGroup. groupingBy collects into a HashMap, so the order of
     * the groups does not follow list order.
     */
    private List<TrueDuplicateGroup> findTrueDuplicates() {
        if (allPasswords == null) return new ArrayList<>();
        // The raw casts connect the untyped helper objects to the declared return type.
        return (List) ((Map) allPasswords.stream()
            .filter(new SecurityCheckFilter(this, 0))
            .collect(Collectors.groupingBy(new SecurityCheckMapper(this, 0))))
            .values().stream()
            .filter(new SecurityCheckPredicate(3))
            .map(new SecurityCheckMapper(this, 1))
            .collect(Collectors.toList());
    }

    /**
     * Items already in a true-duplicate group are left out through FilterPredicate, which compares
     * HashMaps by content, so an entry equal to any grouped member is excluded as well. The
     * remaining entries are grouped by a key, passed through two filters and built into
     * InconsistentNameGroups.
     */
    private List<InconsistentNameGroup> findInconsistentNames(List<HashMap<String, Object>> allItems, List<TrueDuplicateGroup> trueDuplicates) {
        Set<HashMap<String, Object>> excludedItems = (Set) trueDuplicates.stream().flatMap(new SecurityCheckStaticMapper(0)).collect(Collectors.toSet());
        return (List) ((Map) allItems.stream()
                .filter(new FilterPredicate(excludedItems, 1))
                .collect(Collectors.groupingBy(new SecurityCheckMapper(this, 3))))
                .values().stream()
                .filter(new SecurityCheckPredicate(5))
                .filter(new SecurityCheckFilter(this, 1))
                .map(new SecurityCheckMapper(this, 2))
                .collect(Collectors.toList());
    }

    @Override
    public void onFixInconsistentName(InconsistentNameGroup group) {
        // The message is formatted with the member count and the name every member will be given.
        String message = getString(R.string.dialog_fix_inconsistent_message, group.items.size(), group.standardName);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.dialog_fix_inconsistent_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_button_standardize), (dialog, which) -> fixInconsistentNameInBackground(group))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null)
                .show();
    }

    private void fixInconsistentNameInBackground(InconsistentNameGroup group) {
        // Queued on the shared single-thread worker, so it runs after any work submitted earlier.
        getExecutor().execute(() -> mergeInconsistentTitles(group));
    }

    /**
     * Reads the saved list afresh instead of using allPasswords, and sets each member's title to
     * the standard name. It then saves and posts the new list to the main thread. Members are
     * found by content equality; a member that no longer matches any saved entry, for example one
     * edited since the scan, is skipped.
     */
    private void mergeInconsistentTitles(InconsistentNameGroup group) {
        ArrayList<HashMap<String, Object>> passwords = loadPasswordsFromPrefs();
        for (HashMap<String, Object> itemToUpdate : group.items) {
            int index = findItemPosition(itemToUpdate, passwords);
            if (index != -1) {
                passwords.get(index).put("title", group.standardName);
            }
        }
        savePasswordsToPrefs(passwords);
        handler.post(() -> applyInconsistentNameFix(passwords, group));
    }

    private void applyInconsistentNameFix(ArrayList<HashMap<String, Object>> newPasswordList, InconsistentNameGroup fixedGroup) {
        // Adopting the saved list means the score and the count stored next reflect the fix.
        this.allPasswords = newPasswordList;
        currentInconsistentNames.remove(fixedGroup);
        // The header is passed as the text before the first " (" of its formatted form, which
        // leaves out the count.
        adapter.removeItemAndUpdateHeader(fixedGroup, getString(R.string.results_header_inconsistent_names, 0).split(" \\(")[0]);
        updateScoreAndSaveResults();
        Toast.makeText(getContext(), R.string.toast_names_standardized, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The score is recomputed against the new entry count. For example, 10 entries with 2 flagged
     * give 80; after a merge removes 2 copies, 8 entries give 75. The stored offline flag is
     * reused, and the new last_password_count matches the changed list, so the next resume keeps
     * these results.
     */
    private void updateScoreAndSaveResults() {
        int newScore = calculateSecurityScore(currentVulnerabilities);
        finalScorePercentageTextView.setText(String.valueOf(newScore));
        finalScoreProgressBar.setProgressCompat(newScore, true);
        setSecurityAdvice(newScore);
        // The button is hidden once both fixable lists are empty; removing one group while others
        // remain leaves it as it is.
        if (currentTrueDuplicates.isEmpty() && currentInconsistentNames.isEmpty()) {
            fixAllButton.setVisibility(View.GONE);
        }
        boolean isOffline = sharedPrefs.getBoolean(KEY_IS_OFFLINE_SCAN, false);
        saveResultsToPrefs(currentVulnerabilities, currentTrueDuplicates, currentInconsistentNames, isOffline);
    }

    @Override
    public void onFixTrueDuplicate(TrueDuplicateGroup group) {
        // After buildTrueDuplicateGroup sorts the group, the first member is the one that will be
        // kept, so the dialog names its title.
        String originalTitle = getStringFromMap(group.items.get(0), "title");
        String message = getString(R.string.dialog_fix_duplicate_message, group.items.size(), originalTitle);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.dialog_fix_duplicate_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_button_fix_now), (dialog, which) -> fixTrueDuplicateInBackground(group))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null)
                .show();
    }

    private void fixTrueDuplicateInBackground(TrueDuplicateGroup group) {
        getExecutor().execute(() -> mergeTrueDuplicates(group));
    }

    /**
     * Worker side of a single duplicate fix. The first group member is located in a freshly loaded
     * list. If it is no longer there, nothing changes and nothing is posted.
     */
    private void mergeTrueDuplicates(TrueDuplicateGroup group) {
        ArrayList<HashMap<String, Object>> passwords = loadPasswordsFromPrefs();
        int representativeIndex = findItemPosition(group.items.get(0), passwords);
        if (representativeIndex == -1) return;

        HashMap<String, Object> representativeItem = passwords.get(representativeIndex);

        // Takes the first member's username that is nonempty and differs from its account. When no
        // member qualifies, the kept entry's username is set to empty.
        String likelyUsername = "";
        for (HashMap<String, Object> duplicateItem : group.items) {
            String username = getStringFromMap(duplicateItem, "username");
            String account = getStringFromMap(duplicateItem, "account");
            if (!username.isEmpty() && !username.equals(account)) {
                likelyUsername = username;
                break; 
            }
        }
        representativeItem.put("username", likelyUsername);

        StringBuilder mergedNotes = new StringBuilder();
        String originalNote = getStringFromMap(representativeItem, "note");

        // Later members fill an empty website, with the first nonempty one winning. Their notes
        // are appended only when not already contained in the kept note, each after a separator
        // line.
        for (int i = 1; i < group.items.size(); i++) {
            HashMap<String, Object> duplicateItem = group.items.get(i);
            if (getStringFromMap(representativeItem, "website").isEmpty()) {
                representativeItem.put("website", getStringFromMap(duplicateItem, "website"));
            }
            String duplicateNote = getStringFromMap(duplicateItem, "note");
            if (!duplicateNote.isEmpty() && !originalNote.contains(duplicateNote)) {
                mergedNotes.append("\n--- Merged Note ---\n").append(duplicateNote);
            }
        }
        if (mergedNotes.length() > 0) {
            representativeItem.put("note", originalNote + mergedNotes.toString());
        }

        // The kept entry sits out the removal, so an exact copy of it does not take it along
        passwords.remove(representativeIndex);
        // Removes the other entries that FilterPredicate matches over this group.
        ProgressBarUtils.removeMatchingEntries(passwords, new FilterPredicate(group, 0));
        // The kept entry returns to its old index, or to the end if the list has shrunk below it.
        // For example, with 5 entries, the kept one at index 3 and copies at 0 and 4, the list
        // drops to 2 entries and the kept one goes in at index 2.
        passwords.add(Math.min(representativeIndex, passwords.size()), representativeItem);
        savePasswordsToPrefs(passwords);
        // The list built on the worker is handed to the main thread only through this post.
        handler.post(() -> applyTrueDuplicateFix(passwords, group));
    }

    private void applyTrueDuplicateFix(ArrayList<HashMap<String, Object>> newPasswordList, TrueDuplicateGroup fixedGroup) {
        this.allPasswords = newPasswordList;
        currentTrueDuplicates.remove(fixedGroup);
        adapter.removeItemAndUpdateHeader(fixedGroup, getString(R.string.results_header_true_duplicates, 0).split(" \\(")[0]);
        updateScoreAndSaveResults();
        Toast.makeText(getContext(), R.string.toast_duplicate_fixed, Toast.LENGTH_SHORT).show();
    }
    
    private void showFixAllIssuesConfirmationDialog() {
        if (adapter == null) return;

        // Counts what the adapter currently holds, so groups already fixed one by one are left
        // out.
        List<TrueDuplicateGroup> duplicatesToFix = adapter.getDuplicateData();
        List<InconsistentNameGroup> inconsistentNamesToFix = adapter.getInconsistentNameData();
        int totalIssues = duplicatesToFix.size() + inconsistentNamesToFix.size();

        if (totalIssues == 0) {
            Toast.makeText(getContext(), R.string.toast_no_issues_to_fix, Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder message = new StringBuilder();
        // For example, 1 name group and 2 duplicate groups give an intro count of 3, followed by
        // both detail parts. A part with zero groups is omitted.
        message.append(getString(R.string.dialog_fix_all_message_intro, totalIssues));
        if (!inconsistentNamesToFix.isEmpty()) {
            message.append(getString(R.string.dialog_fix_all_message_inconsistent, inconsistentNamesToFix.size()));
        }
        if (!duplicatesToFix.isEmpty()) {
            message.append(getString(R.string.dialog_fix_all_message_duplicate, duplicatesToFix.size()));
        }
        message.append(getString(R.string.dialog_fix_all_message_outro));

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_fix_all_title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.dialog_button_fix_all, this::onFixAllConfirmed)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .show();
    }

    private void onFixAllConfirmed(DialogInterface dialog, int which) {
        startFixAllIssuesProcess();
    }
    
    /**
     * Shows a progress dialog that cannot be cancelled. On the worker, it then applies every fix
     * to one freshly loaded list and saves once. Name groups are processed first, then duplicate
     * groups, with a 50 ms pause after each applied step.
     */
    private void startFixAllIssuesProcess() {
        final List<TrueDuplicateGroup> duplicatesToFix = adapter.getDuplicateData();
        final List<InconsistentNameGroup> inconsistentNamesToFix = adapter.getInconsistentNameData();

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
        ((TextView) dialogView.findViewById(R.id.text_progress_title)).setText(R.string.dialog_progress_title_fixing);
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(requireContext()).setView(dialogView).setCancelable(false).create();
        progressDialog.show();
        final TextView logText = progressDialog.findViewById(R.id.text_progress_log);
        final LinearProgressIndicator progressBar = progressDialog.findViewById(R.id.progress_bar);

        getExecutor().execute(() -> {
            try {
                ArrayList<HashMap<String, Object>> currentPasswords = loadPasswordsFromPrefs();
                int totalIssues = duplicatesToFix.size() + inconsistentNamesToFix.size();
                int processedCount = 0;

                // First, standardize all names in memory
                for (InconsistentNameGroup group : inconsistentNamesToFix) {
                    processedCount++;
                    final int processed = processedCount;
                    // The percentage covers both kinds of fix: with 2 name groups and 3 duplicate
                    // groups, the first step shows 1/5*100 = 20 and the last shows 100.
                    handler.post(() -> updateStandardizeProgress(logText, processed, totalIssues, progressBar, (int) ((double) processed / totalIssues * 100)));
                    for (HashMap<String, Object> itemToUpdate : group.items) {
                        int index = findItemPosition(itemToUpdate, currentPasswords);
                        if (index != -1) {
                            currentPasswords.get(index).put("title", group.standardName);
                        }
                    }
                    Thread.sleep(50);
                }

                // Then, remove the extra copies of each duplicate in memory
                for (TrueDuplicateGroup group : duplicatesToFix) {
                    processedCount++;
                    final int processed = processedCount;
                    handler.post(() -> updateMergeProgress(logText, processed, totalIssues, progressBar, (int) ((double) processed / totalIssues * 100)));
                    
                    // Unlike the single-group fix, this path keeps the first member unchanged and
                    // drops the others matched through FilterPredicate over the rest of the group.
                    // Usernames, websites and notes are not merged.
                    int representativeIndex = findItemPosition(group.items.get(0), currentPasswords);
                    if (representativeIndex != -1) {
                        List<HashMap<String, Object>> subList = group.items.subList(1, group.items.size());
                        HashMap<String, Object> representativeItem = currentPasswords.remove(representativeIndex);
                        ProgressBarUtils.removeMatchingItems(currentPasswords, new FilterPredicate(subList, 2));
                        // The kept entry goes back to its old position or to the end, as in
                        // mergeTrueDuplicates.
                        currentPasswords.add(Math.min(representativeIndex, currentPasswords.size()), representativeItem);
                        Thread.sleep(50);
                    }
                }
                
                // Finally, save everything once
                savePasswordsToPrefs(currentPasswords);

                // Posts SecurityCheckRunnable with 0 after saving. Any exception before that,
                // including an interrupt during a sleep, posts it with 1 instead and leaves the
                // stored list unchanged.
                handler.post(new SecurityCheckRunnable(this, progressDialog, 0));

            } catch (Exception e) {
                Log.e(TAG, "Error fixing all issues", e);
                handler.post(new SecurityCheckRunnable(this, progressDialog, 1));
            }
        });
    }

    private void updateStandardizeProgress(TextView logText, int current, int total, LinearProgressIndicator progressBar, int percent) {
        // The dialog's views can be null if the layout lacks them, so each is checked before use.
        if (logText != null) {
            logText.setText(getString(R.string.dialog_progress_log_standardizing, current, total));
        }
        if (progressBar != null) {
            progressBar.setProgress(percent, true);
        }
    }

    private void updateMergeProgress(TextView logText, int current, int total, LinearProgressIndicator progressBar, int percent) {
        if (logText != null) {
            logText.setText(getString(R.string.dialog_progress_log_merging, current, total));
        }
        if (progressBar != null) {
            progressBar.setProgress(percent, true);
        }
    }

    /**
     * Entries whose title contains a dot sort first, so "github.com" comes before "GitHub".
     * Otherwise the entry with more of username, website and note filled comes first: 2 filled
     * fields sort before 1. A result of 0 leaves the order to the sort.
     */
    private int compareByCompleteness(HashMap<String, Object> item1, HashMap<String, Object> item2) {
        String title1 = getStringFromMap(item1, "title");
        String title2 = getStringFromMap(item2, "title");
        boolean hasDomain1 = title1.contains(".");
        boolean hasDomain2 = title2.contains(".");
        if (hasDomain1 && !hasDomain2) return -1;
        if (!hasDomain1 && hasDomain2) return 1;

        int score1 = (getStringFromMap(item1, "username").isEmpty() ? 0 : 1) + (getStringFromMap(item1, "website").isEmpty() ? 0 : 1) + (getStringFromMap(item1, "note").isEmpty() ? 0 : 1);
        int score2 = (getStringFromMap(item2, "username").isEmpty() ? 0 : 1) + (getStringFromMap(item2, "website").isEmpty() ? 0 : 1) + (getStringFromMap(item2, "note").isEmpty() ? 0 : 1);
        return Integer.compare(score2, score1);
    }

    /**
     * Drops the scroll state, the stored results and counts, and the in-memory lists, then shows
     * the start view with the entries reloaded.
     */
    private void clearResults() {
        recyclerViewState = null;
        sharedPrefs.edit()
                .remove(KEY_LAST_VULNERABILITY_RESULTS)
                .remove(KEY_LAST_TRUE_DUPLICATE_RESULTS)
                .remove(KEY_LAST_INCONSISTENT_NAME_RESULTS)
                .remove(KEY_IS_OFFLINE_SCAN) // Clear the scan type
                .remove("last_issue_count")
                .remove("last_password_count") // Clear the count
                .apply();
        currentVulnerabilities.clear();
        currentTrueDuplicates.clear();
        currentInconsistentNames.clear();
        resetToInitialState();
        Toast.makeText(getContext(), R.string.toast_results_cleared, Toast.LENGTH_SHORT).show();
    }

    // --- Data Management Methods ---
    private ArrayList<HashMap<String, Object>> loadPasswordsFromPrefs() {
        // A missing key reads as "[]", which gives an empty list.
        String jsonString = sharedPrefs.getString(KEY_LIST_MAP, "[]");
        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
        ArrayList<HashMap<String, Object>> loadedList = null;
        try {
            Gson gson = new Gson();
            loadedList = gson.fromJson(jsonString, type);
            if (loadedList != null) {
                for (int i = 0; i < loadedList.size(); i++) {
                    Map<String, Object> item = loadedList.get(i);
                    // Any entry Gson built as a LinkedTreeMap is replaced by a HashMap copy, so
                    // every element has the declared type.
                    if (item instanceof LinkedTreeMap) {
                        loadedList.set(i, new HashMap<>(item));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading passwords", e);
            Toast.makeText(getContext(), R.string.toast_load_passwords_error, Toast.LENGTH_SHORT).show();
        }
        return loadedList != null ? new ArrayList<>(loadedList) : new ArrayList<>();
    }

    private void loadPasswords() {
        // Skipped when detached, because the subtitle texts need a context.
        if (getContext() == null) return;
        allPasswords = loadPasswordsFromPrefs();
        if (allPasswords.isEmpty()) {
            // The start button is enabled only when there are entries.
            startScanButton.setEnabled(false);
            subtitleTextView.setText(getString(R.string.security_check_subtitle_no_passwords));
        } else {
            startScanButton.setEnabled(true);
            subtitleTextView.setText(getString(R.string.security_check_subtitle_initial));
        }
    }

    private void savePasswordsToPrefs(ArrayList<HashMap<String, Object>> list) {
        // Replaces the whole stored list in one write; apply() finishes the write in the
        // background.
        String jsonString = new Gson().toJson(list);
        sharedPrefs.edit().putString(KEY_LIST_MAP, jsonString).apply();
    }

    /**
     * Runs on the main thread. With no network, the scan pauses with progress held at 50, the end
     * of the local half, until the receiver or the offline button acts.
     */
    private void continueToOnlineScan() {
        if (!isNetworkAvailable()) {
            isScanPausedForInternet.set(true);
            internetStatusTextView.setVisibility(View.VISIBLE);
            stopScanButton.setVisibility(View.GONE);
            showOfflineResultsButton.setVisibility(View.VISIBLE);
            updateScanProgress(getString(R.string.scan_status_internet_disconnected), getString(R.string.scan_status_paused), 50);
            return;
        }
        resumeOnlineScan();
    }

    private void cancelScan() {
        isScanCancelled.set(true);
        isScanRunning.set(false);
        // shutdownNow interrupts the worker, which ends the local phase's sleep loop. The other
        // steps stop at their next check of isScanCancelled.
        if (executor != null) executor.shutdownNow();
        // Posted, so the reset runs after the progress updates already queued.
        handler.post(this::resetToInitialState);
    }

    private void resumeOnlineScan() {
        // Submitted to the worker because the lookups block on the network.
        getExecutor().execute(this::runOnlineVulnerabilityCheck);
    }

    /**
     * Range lookup: only the first 5 hex characters of the uppercase SHA-1 are sent. The response
     * lines, each starting with the remaining 35 characters, are compared locally. The
     * pwned.range.url system property can replace the base URL. A non-200 status, or any network
     * or parse failure, is logged and counts as not found.
     */
    private boolean isPasswordPwned(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] messageDigest = md.digest(password.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Each byte becomes two hex digits, for example 0x0a gives "0a"; the whole string
                // is uppercased afterwards to match the response.
                hexString.append(String.format("%02x", b));
            }
            String sha1Hash = hexString.toString().toUpperCase();
            String prefix = sha1Hash.substring(0, 5);
            String suffix = sha1Hash.substring(5);
            HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("pwned.range.url", "https://api.pwnedpasswords.com/range/") + prefix).openConnection();
            // The 5 s connect and read timeouts limit how long each lookup can stall the worker.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            if (con.getResponseCode() == 200) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.startsWith(suffix)) return true;
                    }
                }
            }
            con.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Error checking compromised password: " + e.getMessage());
        }
        return false;
    }

    private void loadAndDisplayLastScanResults() {
        loadLastScanResults();
        // Retrieve the scan type to display the correct results
        boolean isOffline = sharedPrefs.getBoolean(KEY_IS_OFFLINE_SCAN, false);
        displayResults(currentVulnerabilities, currentTrueDuplicates, currentInconsistentNames, isOffline);
    }

    /**
     * Gson returns null for a stored "null", and finally replaces any null with an empty list.
     * Callers can therefore iterate these lists without checks, even after an error.
     */
    private void loadLastScanResults() {
        Gson gson = new Gson();
        String vulnsJson = sharedPrefs.getString(KEY_LAST_VULNERABILITY_RESULTS, "[]");
        String dupsJson = sharedPrefs.getString(KEY_LAST_TRUE_DUPLICATE_RESULTS, "[]");
        String namesJson = sharedPrefs.getString(KEY_LAST_INCONSISTENT_NAME_RESULTS, "[]");
        try {
            Type vulnType = new TypeToken<List<Vulnerability>>() {}.getType();
            Type dupType = new TypeToken<List<TrueDuplicateGroup>>() {}.getType();
            Type nameType = new TypeToken<List<InconsistentNameGroup>>() {}.getType();
            currentVulnerabilities = gson.fromJson(vulnsJson, vulnType);
            currentTrueDuplicates = gson.fromJson(dupsJson, dupType);
            currentInconsistentNames = gson.fromJson(namesJson, nameType);
            if (currentVulnerabilities != null) {
                for (Vulnerability v : currentVulnerabilities) {
                    if (v != null && v.passwordData != null) {
                        // Each stored item map is rebuilt through a JSON round trip into HashMap,
                        // the type used by the entry list.
                        v.passwordData = gson.fromJson(gson.toJson(v.passwordData), new TypeToken<HashMap<String, Object>>() {}.getType());
                    }
                }
            }
            if (currentTrueDuplicates != null) {
                for (TrueDuplicateGroup g : currentTrueDuplicates) {
                    if (g != null && g.items != null) {
                        for (int i = 0; i < g.items.size(); i++) {
                            Map<String, Object> item = g.items.get(i);
                            if (item != null) {
                                String itemJson = gson.toJson(item);
                                g.items.set(i, gson.fromJson(itemJson, new TypeToken<HashMap<String, Object>>() {}.getType()));
                            }
                        }
                    }
                }
            }
            if (currentInconsistentNames != null) {
                for (InconsistentNameGroup g : currentInconsistentNames) {
                    if (g != null && g.items != null) {
                        for (int i = 0; i < g.items.size(); i++) {
                            Map<String, Object> item = g.items.get(i);
                            if (item != null) {
                                String itemJson = gson.toJson(item);
                                g.items.set(i, gson.fromJson(itemJson, new TypeToken<HashMap<String, Object>>() {}.getType()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading scan results", e);
            Toast.makeText(getContext(), R.string.toast_load_results_error, Toast.LENGTH_SHORT).show();
        } finally {
            if (currentVulnerabilities == null) currentVulnerabilities = new ArrayList<>();
            if (currentTrueDuplicates == null) currentTrueDuplicates = new ArrayList<>();
            if (currentInconsistentNames == null) currentInconsistentNames = new ArrayList<>();
        }
    }

    /**
     * Raw titles are compared exactly: "GitHub" and "github" count as distinct, while two entries
     * both titled "GitHub" do not.
     */
    private boolean hasDistinctTitles(List<HashMap<String, Object>> group) {
        return group.stream()
                .map(this::getRawTitle)
                .collect(Collectors.toSet())
                .size() > 1;
    }

    private String getRawTitle(HashMap<String, Object> item) {
        return getStringFromMap(item, "title");
    }

    private String normalizeTitle(String title) {
        if (title == null || title.trim().isEmpty()) return "";
        String t = title.toLowerCase(Locale.ROOT);
        t = t.replaceAll("^(https://|http://|www\\.)", "");
        t = t.replaceAll("/$", "");
        t = t.replaceAll("\\.(com|org|net|io|co|uk|de|pk)$", "");
        t = t.replaceAll("[^a-z0-9]", "");
        if (TITLE_ALIASES.containsKey(t)) {
            t = TITLE_ALIASES.get(t);
        }
        return t;
    }

    /**
     * Uses content equality through HashMap.equals and returns the first match. It returns -1 when
     * there is none, for example after the entry was edited.
     */
    private int findItemPosition(HashMap<String, Object> item, List<HashMap<String, Object>> list) {
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i), item)) return i;
        }
        return -1;
    }

    /**
     * Missing keys and null values give "". Other values go through String.valueOf, so a Double
     * 5.0 becomes "5.0".
     */
    private String getStringFromMap(HashMap<String, Object> map, String key) {
        if (map == null || key == null || !map.containsKey(key) || map.get(key) == null) {
            return "";
        }
        return String.valueOf(map.get(key));
    }

    /**
     * Rows are ordered as: name groups, then duplicate groups, then findings for compromised,
     * reused and weak in that order. Each section is preceded by a header string that includes its
     * count. If an exception occurs, it shows a toast and returns the rows built so far.
     */
    private List<Object> buildDisplayList(List<Vulnerability> vulnerabilities, List<TrueDuplicateGroup> duplicates, List<InconsistentNameGroup> inconsistentNames) {
        List<Object> displayList = new ArrayList<>();
        try {
            if (inconsistentNames != null && !inconsistentNames.isEmpty()) {
                displayList.add(getString(R.string.results_header_inconsistent_names, inconsistentNames.size()));
                displayList.addAll(inconsistentNames);
            }
            if (duplicates != null && !duplicates.isEmpty()) {
                displayList.add(getString(R.string.results_header_true_duplicates, duplicates.size()));
                displayList.addAll(duplicates);
            }
            Map<String, List<Vulnerability>> groupedVulnerabilities = new HashMap<>();
            try {
                // Findings are grouped by the key the mapper produces and then looked up by the
                // three type strings. Findings whose key matches none of them are not listed.
                groupedVulnerabilities = (Map) vulnerabilities.stream()
                        .filter(new SecurityCheckPredicate(0))
                        .collect(Collectors.groupingBy(new SecurityCheckStaticMapper(1)));
            } catch (ClassCastException e) {
                Log.e(TAG, "ClassCastException in buildDisplayList vulnerabilities stream", e);
                Toast.makeText(getContext(), R.string.toast_display_results_error, Toast.LENGTH_SHORT).show();
            }
            String[] vulnerabilityTypes = {
                    getString(R.string.vulnerability_type_compromised),
                    getString(R.string.vulnerability_type_reused),
                    getString(R.string.vulnerability_type_weak)
            };
            for (String type : vulnerabilityTypes) {
                List<Vulnerability> typeVulns = groupedVulnerabilities.getOrDefault(type, new ArrayList<>());
                if (!typeVulns.isEmpty()) {
                    displayList.add(getString(R.string.results_header_vulnerabilities, type, typeVulns.size()));
                    displayList.addAll(typeVulns);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error building display list", e);
            Toast.makeText(getContext(), R.string.toast_display_results_error, Toast.LENGTH_SHORT).show();
        }
        return displayList;
    }

    private void setupResultsRecyclerView(List<Object> displayList) {
        resultsRecyclerView.setVisibility(View.VISIBLE);
        // The adapter is created once. Later calls replace its items in one step.
        if (adapter == null) {
            resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new SecurityResultsAdapter(requireContext(), displayList, editItemLauncher, this);
            resultsRecyclerView.setAdapter(adapter);
        } else {
            adapter.items.clear();
            adapter.items.addAll(displayList);
            adapter.notifyDataSetChanged();
        }
        if (recyclerViewState != null && resultsRecyclerView.getLayoutManager() != null) {
            resultsRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            // The state is cleared after it is applied, so later refreshes do not jump back to the
            // old position.
            recyclerViewState = null;
        }
    }

    /**
     * With no entries the score is 100. Otherwise it counts the distinct values the mapper yields
     * over the findings against the entry count: 10 entries with 3 distinct values give 70.
     * Duplicate and name groups do not lower it.
     */
    private int calculateSecurityScore(List<Vulnerability> vulnerabilities) {
        if (allPasswords == null || allPasswords.isEmpty()) {
            return 100;
        }
        long compromisedCount = vulnerabilities.stream().map(new SecurityCheckStaticMapper(2)).distinct().count();
        int totalPasswords = allPasswords.size();
        int safePasswords = totalPasswords - (int) compromisedCount;
        // max(0, …) keeps the score from going negative when the count exceeds the number of
        // entries.
        return Math.max(0, (int) ((double) safePasswords / totalPasswords * 100));
    }

    private void setSecurityAdvice(int score) {
        // 0–40 gives the high-risk advice, 41–89 the good advice, and 90–100 the excellent advice.
        if (score <= 40) {
            securityAdviceTextView.setText(getString(R.string.security_advice_high_risk));
        } else if (score <= 89) {
            securityAdviceTextView.setText(getString(R.string.security_advice_good));
        } else {
            securityAdviceTextView.setText(getString(R.string.security_advice_excellent));
        }
    }

    // --- Static bridges for the helper classes (SecurityCheckTask, SecurityCheckMapper, ...) ---

    static void runOfflineScan(SecurityCheckFragment fragment) {
        // Each static entry point below lets the helper classes reach this instance's private
        // members by forwarding to the matching method or field.
        fragment.startOfflineScan();
    }

    static void callContinueToOnlineScan(SecurityCheckFragment fragment) {
        fragment.continueToOnlineScan();
    }

    static void runOnlineVulnerabilityCheck(SecurityCheckFragment fragment) {
        fragment.runOnlineVulnerabilityCheck();
    }

    static void displayOnlineScanResults(SecurityCheckFragment fragment) {
        fragment.displayOnlineScanResults();
    }

    static void callResetToInitialState(SecurityCheckFragment fragment) {
        fragment.resetToInitialState();
    }

    static void startSecurityCheck(SecurityCheckFragment fragment) {
        fragment.startFullScan();
    }

    static void updateProgress(SecurityCheckFragment fragment, int i, int total) {
        // Like the methods they forward to, these must be called on the main thread.
        fragment.updateLocalAnalysisProgress(i, total);
    }

    static void updateCounts(SecurityCheckFragment fragment, int i, int total) {
        fragment.updateOnlineCheckProgress(i, total);
    }

    static View getNoInternetView(SecurityCheckFragment fragment) {
        // These return view fields as they stand, null before onCreateView has run.
        return fragment.internetStatusTextView;
    }

    static View getLoadingView(SecurityCheckFragment fragment) {
        return fragment.scanningLayout;
    }

    static View getResultsView(SecurityCheckFragment fragment) {
        return fragment.resultsStateLayout;
    }

    static List newEmptyList(String password) {
        // Ignores its argument and returns a new empty list on every call.
        return new ArrayList<>();
    }

    static boolean isMultiGroup(List list) {
        // True for a list of 2 or more.
        return list.size() > 1;
    }

    static void processGroup(SecurityCheckFragment fragment, ArrayList vulnerable, List list) {
        // Each element of the list is handed to a SecurityCheckConsumer built with this fragment
        // and the vulnerable list.
        list.forEach(new SecurityCheckConsumer(fragment, vulnerable, 1));
    }

    static void processItem(SecurityCheckFragment fragment, List vulnerable, HashMap<String, Object> item) {
        // Uses appContext, so it works even if the fragment is detached while the worker runs.
        vulnerable.add(new Vulnerability(fragment.appContext.getString(R.string.vulnerability_type_reused), item));
    }

    static boolean hasAccountAndPassword(SecurityCheckFragment fragment, HashMap<String, Object> item) {
        // True only when both account and password are nonempty.
        return !fragment.getStringFromMap(item, "account").isEmpty() && !fragment.getStringFromMap(item, "password").isEmpty();
    }

    static String duplicateKey(SecurityCheckFragment fragment, HashMap<String, Object> item) {
        return fragment.normalizeTitle(fragment.getStringFromMap(item, "title")) + "::" + fragment.getStringFromMap(item, "account").toLowerCase() + "::" + fragment.getStringFromMap(item, "password");
    }

    static boolean isMultiItemDuplicate(List group) {
        return group.size() > 1;
    }

    static TrueDuplicateGroup buildTrueDuplicateGroup(SecurityCheckFragment fragment, List<HashMap<String, Object>> group) {
        // Sorts the caller's list in place, so index 0 is the entry later kept by both merge
        // paths.
        group.sort(fragment.bestItemComparator);
        return new TrueDuplicateGroup(group);
    }

    static Stream<HashMap<String, Object>> streamItems(TrueDuplicateGroup g) {
        return g.items.stream();
    }

    static boolean isOutsideDuplicates(Set excludedItems, HashMap item) {
        // The check relies on content equality in the Set.
        return !excludedItems.contains(item);
    }

    static String getNormalizedTitle(SecurityCheckFragment fragment, HashMap<String, Object> item) {
        // Two titles that normalize alike share this key, for example "Twitter" and "x.com".
        return fragment.normalizeTitle(fragment.getStringFromMap(item, "title"));
    }

    static boolean isMultiItemNameGroup(List group) {
        return group.size() > 1;
    }

    static boolean hasDistinctTitles(SecurityCheckFragment fragment, List<HashMap<String, Object>> group) {
        return fragment.hasDistinctTitles(group);
    }

    static InconsistentNameGroup buildInconsistentNameGroup(SecurityCheckFragment fragment, List<HashMap<String, Object>> group) {
        group.sort(fragment.bestItemComparator);
        // The best entry's raw title becomes the standard name. For example, "GitHub" and
        // "github.com" give "github.com".
        String standardName = fragment.getStringFromMap(group.get(0), "title");
        return new InconsistentNameGroup(standardName, group);
    }

    static String groupingKey(SecurityCheckFragment fragment, HashMap<String, Object> item) {
        // Uses the exact stored title, unlike getNormalizedTitle.
        return fragment.getRawTitle(item);
    }

    static boolean hasVulnerabilityType(Vulnerability vulnerability) {
        // Null findings, or findings without a type, are rejected.
        return vulnerability != null && vulnerability.type != null;
    }

    static String getVulnerabilityType(Vulnerability vulnerability) {
        return vulnerability.type;
    }

    static HashMap<String, Object> getPasswordData(Vulnerability vulnerability) {
        return vulnerability.passwordData;
    }

    static void onFixInconsistentNameConfirmed(SecurityCheckFragment fragment, InconsistentNameGroup group, DialogInterface dialog, int which) {
        // The dialog and button arguments are not used.
        fragment.fixInconsistentNameInBackground(group);
    }

    static void mergeInconsistentTitles(SecurityCheckFragment fragment, InconsistentNameGroup group) {
        fragment.mergeInconsistentTitles(group);
    }

    static void applyInconsistentNameFix(SecurityCheckFragment fragment, ArrayList newPasswordList, InconsistentNameGroup fixedGroup) {
        fragment.applyInconsistentNameFix(newPasswordList, fixedGroup);
    }

    static void onFixTrueDuplicateConfirmed(SecurityCheckFragment fragment, TrueDuplicateGroup group, DialogInterface dialog, int which) {
        fragment.fixTrueDuplicateInBackground(group);
    }

    static void mergeTrueDuplicates(SecurityCheckFragment fragment, TrueDuplicateGroup group) {
        fragment.mergeTrueDuplicates(group);
    }

    static boolean isExtraDuplicateItem(TrueDuplicateGroup group, HashMap item) {
        // Position 0 is left out by its index, not by its value.
        return group.items.subList(1, group.items.size()).contains(item);
    }

    static void applyTrueDuplicateFix(SecurityCheckFragment fragment, ArrayList newPasswordList, TrueDuplicateGroup fixedGroup) {
        fragment.applyTrueDuplicateFix(newPasswordList, fixedGroup);
    }

    static void invokeOnFixAllConfirmed(SecurityCheckFragment fragment, DialogInterface dialog, int which) {
        fragment.onFixAllConfirmed(dialog, which);
    }

    static void onFixAllSucceeded(SecurityCheckFragment fragment, AlertDialog progressDialog) {
        // The stored results describe the list as it was before these fixes, so they are cleared
        // and the start view returns.
        progressDialog.dismiss();
        Toast.makeText(fragment.getContext(), R.string.toast_fix_all_success, Toast.LENGTH_LONG).show();
        fragment.clearResults();
    }

    static void onFixAllFailed(SecurityCheckFragment fragment, AlertDialog progressDialog) {
        // The dialog is dismissed only if still showing. Any fixes not saved before the error
        // leave the stored list as it was.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        Toast.makeText(fragment.getContext(), R.string.toast_fix_all_error, Toast.LENGTH_SHORT).show();
    }
}
