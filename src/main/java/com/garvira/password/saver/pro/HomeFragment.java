/*
 * Shows saved password entries grouped into categories by title, reading them as a JSON list from
 * the "data" preferences each time the fragment resumes. Loading rebuilds fullCategoryList, the
 * master list; filtering, sort changes and pin toggles each derive a new list from it or from the
 * adapter's current list and send it through sortAndDisplayCategories, which orders it and submits
 * it to the adapter. Once the adapter commits, a DeferredActionRunnable calls back into
 * applyAdapterChanges to refresh the rows at the list ends. Pins and the sort choice are saved in
 * the same preferences; the scroll position is kept only from onStop to the next onResume.
 */
package com.garvira.password.saver.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class HomeFragment extends Fragment {

    /**
     * Keys in the "data" preferences: the pinned names are stored as a string set, the sort key as
     * a string and the direction as a boolean.
     */
    private static final String KEY_PINNED_CATEGORIES = "pinned_categories";
    private static final String KEY_SORT_BY = "sort_by";
    private static final String KEY_SORT_ASCENDING = "sort_ascending";

    private RecyclerView categoriesRecyclerView;
    private TextView emptyView;
    private CategoryListAdapter categoryAdapter;
    /**
     * Scroll state captured in onStop and used once in onResume, then cleared so a later reload
     * doesn't jump back to it.
     */
    private Parcelable recyclerViewState;
    private SharedPreferences sharedPrefs;
    /**
     * Maps a category name to an image value; an entry here overrides the icon taken from the
     * category's newest entry.
     */
    private SharedPreferences masterIconPrefs;
    private Set<String> pinnedCategories;

    /**
     * Every category from the last load, untouched by the search filter; filter and sort passes
     * work on copies of it.
     */
    private List<PasswordCategory> fullCategoryList = new ArrayList<>();
    /**
     * One of "name", "date" or "count"; any other stored value sorts by name.
     */
    private String currentSortBy = "name";
    private boolean isSortAscending = true;

    private BroadcastReceiver dataChangeReceiver;

    /**
     * Fixed description of one category: its name, its entries, its pin state, and the icon and
     * color chosen at load time. Equality and hashing look only at the name and ignore case, so
     * instances named "Mail" and "MAIL" count as the same item in sets and lookups.
     */
    public static class PasswordCategory implements Serializable {
        private final String name;
        private final List<HashMap<String, Object>> passwords;
        private final boolean isPinned;
        private final Date latestDate;
        private final String iconType;
        private final String iconValue;
        private final String color;

        /**
         * The latest date is computed once here, so later changes to the passed list don't update
         * it. A null or empty icon type becomes "text".
         */
        public PasswordCategory(String name, List<HashMap<String, Object>> passwords, boolean isPinned, String iconType, String iconValue, String color) {
            this.name = name;
            this.passwords = passwords;
            this.isPinned = isPinned;
            this.latestDate = calculateLatestDate();
            this.iconType = iconType == null || iconType.isEmpty() ? "text" : iconType;
            this.iconValue = iconValue;
            this.color = color;
        }

        /**
         * Returns the newest "date_time" among the entries, using an English day, short-month,
         * year and 12-hour AM/PM pattern. It returns the epoch, Date(0), when the list is null or
         * empty or when no value parses. Values that aren't Strings or don't match the pattern are
         * skipped silently.
         */
        private Date calculateLatestDate() {
            if (passwords == null || passwords.isEmpty()) return new Date(0);
            
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
            Date latest = new Date(0);

            for (HashMap<String, Object> item : passwords) {
                try {
                    String dateStr = (String) item.get("date_time");
                    if (dateStr != null) {
                        Date current = sdf.parse(dateStr);
                        if (current != null && current.after(latest)) {
                            latest = current;
                        }
                    }
                } catch (ParseException | ClassCastException ignored) {}
            }
            return latest;
        }

        public String getName() { return name; }
        public List<HashMap<String, Object>> getPasswords() { return passwords; }
        public boolean isPinned() { return isPinned; }
        public Date getLatestDate() { return latestDate; }
        public String getIconType() { return iconType; }
        public String getIconValue() { return iconValue; }
        public String getColor() { return color; }
        /**
         * Returns 0 for a null list, so the count sort never has to check for null.
         */
        public int getAccountCount() { return passwords != null ? passwords.size() : 0; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PasswordCategory that = (PasswordCategory) o;
            return name.equalsIgnoreCase(that.name);
        }

        @Override
        public int hashCode() {
            // Hashes the root-locale lower-case name, so "Bank" and "BANK" hash alike, as equals
            // requires.
            return Objects.hash(name.toLowerCase(Locale.ROOT));
        }
    }

    private static final DiffUtil.ItemCallback<PasswordCategory> DIFF_CALLBACK = new CategoryDiffCallback();

    public static DiffUtil.ItemCallback<PasswordCategory> getDiffCallback() {
        return DIFF_CALLBACK;
    }

    // Static entry point that forwards a pin click on a list position.
    public static void handlePinClick(HomeFragment fragment, int position) {
        fragment.onPinClick(position);
    }

    // The list a category's entries are collected in while grouping.
    public static List<HashMap<String, Object>> createEmptyList(String title) {
        return new ArrayList<>();
    }

    // Runs after the adapter has committed a new list.
    public static void notifyAdapterChanges(HomeFragment fragment, List<PasswordCategory> oldList, ArrayList<PasswordCategory> newList) {
        fragment.applyAdapterChanges(oldList, newList);
    }
    
    /**
     * Builds the order used for every displayed list: pinned categories come first, then the
     * chosen key. The date and count keys already sort descending, so the default ascending
     * setting shows the newest and the largest first. Turning ascending off reverses only the key
     * and never the pinned-first rule. For example, with the count sort, a pinned category with 3
     * entries stays above an unpinned one with 5.
     */
    private Comparator<PasswordCategory> getMasterComparator() {
        Comparator<PasswordCategory> primaryComparator;
        Comparator<PasswordCategory> nameComparator = Comparator.comparing(PasswordCategory::getName, String.CASE_INSENSITIVE_ORDER);
        Comparator<PasswordCategory> dateComparator = Comparator.comparing(PasswordCategory::getLatestDate).reversed();
        Comparator<PasswordCategory> countComparator = Comparator.comparingInt(PasswordCategory::getAccountCount).reversed();

        switch (currentSortBy) {
            case "date":
                primaryComparator = dateComparator;
                break;
            case "count":
                primaryComparator = countComparator;
                break;
            case "name":
            default:
                primaryComparator = nameComparator;
                break;
        }
        
        if (!isSortAscending) {
            primaryComparator = primaryComparator.reversed();
        }
        
        // Booleans compare false before true, so the reversal puts pinned categories on top. Ties
        // go to the primary key, and categories equal on both keep their input order because the
        // list sort is stable.
        return Comparator.comparing(PasswordCategory::isPinned).reversed().thenComparing(primaryComparator);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        initializeViews(root);

        dataChangeReceiver = new receivers.FragmentBroadcastReceiver(this, 2);
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dataChangeReceiver, new IntentFilter("com.garvira.password.saver.pro.DATA_CHANGED"));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataChangeReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataChangeReceiver);
        }
    }

    private void initializeViews(View root) {
        categoriesRecyclerView = root.findViewById(R.id.recyclerview_categories);
        emptyView = root.findViewById(R.id.text_empty_view);

        // Both preference files are read each time the view is created, and the stored sort
        // settings replace the field defaults.
        sharedPrefs = requireActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        masterIconPrefs = requireActivity().getSharedPreferences("master_icons_prefs", Context.MODE_PRIVATE);
        // Copied into a new HashSet so that pin toggles never edit the set instance the
        // preferences returned.
        pinnedCategories = new HashSet<>(sharedPrefs.getStringSet(KEY_PINNED_CATEGORIES, new HashSet<>()));
        currentSortBy = sharedPrefs.getString(KEY_SORT_BY, "name");
        isSortAscending = sharedPrefs.getBoolean(KEY_SORT_ASCENDING, true);

        categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        categoryAdapter = new CategoryListAdapter(this);
        categoriesRecyclerView.setAdapter(categoryAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        getContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from storage on every resume so changes made elsewhere appear; the saved scroll
        // state is applied afterwards and then dropped.
        loadAndGroupPasswords();
        if (recyclerViewState != null && categoriesRecyclerView != null && categoriesRecyclerView.getLayoutManager() != null) {
            categoriesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            recyclerViewState = null;
        }
        
        // A non-empty search box in the activity re-applies its filter over the freshly loaded
        // list; an empty one leaves the full list shown.
        if (getActivity() != null) {
            EditText searchEditText = getActivity().findViewById(R.id.edittext_search);
            if (searchEditText != null && !searchEditText.getText().toString().isEmpty()) {
                filterCategories(searchEditText.getText().toString());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (categoriesRecyclerView != null && categoriesRecyclerView.getLayoutManager() != null) {
            recyclerViewState = categoriesRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * Parses the list stored under "listmap" (default "[]"), groups the entries by trimmed title,
     * and rebuilds fullCategoryList and the display. A null parse result is handled like an empty
     * list. The menu is updated at the end in both branches.
     */
    public void loadAndGroupPasswords() {
        String json = sharedPrefs.getString("listmap", "[]");
        Gson gson = new Gson();
        ArrayList<HashMap<String, Object>> rawList = gson.fromJson(json, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());

        if (rawList == null || rawList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            categoriesRecyclerView.setVisibility(View.GONE);
            fullCategoryList.clear();
            // The empty list is submitted with no commit callback, so applyAdapterChanges doesn't
            // run when there are no rows.
            categoryAdapter.submitList(new ArrayList<>(), null);
        } else {
            emptyView.setVisibility(View.GONE);
            categoriesRecyclerView.setVisibility(View.VISIBLE);

            // A TreeMap with CASE_INSENSITIVE_ORDER merges titles that differ only in case and
            // iterates alphabetically; the key kept is the first spelling seen. For example,
            // entries titled "mail" and then "Mail" form one group keyed "mail".
            Map<String, List<HashMap<String, Object>>> groupedMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (HashMap<String, Object> item : rawList) {
                String title = String.valueOf(item.get("title")).trim();
                if (title.isEmpty()) {
                    title = getString(R.string.category_uncategorized);
                }
                groupedMap.computeIfAbsent(title, HomeFragment::createEmptyList).add(item);
            }

            fullCategoryList.clear();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);

            for (Map.Entry<String, List<HashMap<String, Object>>> entry : groupedMap.entrySet()) {
                String categoryName = entry.getKey();
                List<HashMap<String, Object>> passwords = entry.getValue();
                // Sorts each group newest first. When either entry's date is missing or doesn't
                // parse, the pair counts as equal.
                passwords.sort((first, second) -> {
                    try {
                        Date date1 = sdf.parse((String) first.get("date_time"));
                        Date date2 = sdf.parse((String) second.get("date_time"));
                        return date2.compareTo(date1);
                    } catch (Exception e) { return 0; }
                });

                // Each group holds at least one entry, so index 0 exists; after the sort it is the
                // newest entry, which supplies the icon and color.
                HashMap<String, Object> firstItem = passwords.get(0);
                String iconType = (String) firstItem.get("iconType");
                String iconValue = (String) firstItem.get("iconValue");
                String color = (String) firstItem.get("color");

                // The override is looked up under the category key, which is the first spelling of
                // the title.
                String masterIconValue = masterIconPrefs.getString(categoryName, null);
                if (masterIconValue != null) {
                    iconType = "image";
                    iconValue = masterIconValue;
                }

                // When either icon part is still missing, the icon becomes the entry title's first
                // letter, upper-cased, or "?" for a null or empty title: "mail" gives "M". The
                // color is kept as found, even if null.
                if (iconType == null || iconValue == null) {
                    String name = (String) firstItem.get("title");
                    iconValue = (name != null && !name.isEmpty()) ? name.substring(0, 1).toUpperCase() : "?";
                    iconType = "text";
                }

                // Matching against the pin set is case-sensitive and uses the category key.
                boolean isPinned = pinnedCategories.contains(categoryName);
                fullCategoryList.add(new PasswordCategory(categoryName, passwords, isPinned, iconType, iconValue, color));
            }
            // fullCategoryList stays in the TreeMap's alphabetical order; the display order comes
            // only from the sort.
            sortAndDisplayCategories(new ArrayList<>(fullCategoryList));
        }
        updateMenuForCurrentState();
    }

    public void updateMenuForCurrentState() {
        // Shows the menu only when at least one category was loaded; this is based on the full
        // list, not the filtered one.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setMenuVisibility(!fullCategoryList.isEmpty());
        }
    }

    /**
     * Keeps a category when the query appears, ignoring case, in its name or in any entry's
     * account or username. The result is then sorted like the full list. An empty query matches
     * every category.
     */
    public void filterCategories(String query) {
        List<PasswordCategory> filteredList = new ArrayList<>();
        String lowerCaseQuery = query.toLowerCase(Locale.ROOT);

        for (PasswordCategory category : fullCategoryList) {
            if (category.getName().toLowerCase(Locale.ROOT).contains(lowerCaseQuery)) {
                filteredList.add(category);
                continue;
            }
            for (HashMap<String, Object> item : category.getPasswords()) {
                String account = String.valueOf(item.get("account")).toLowerCase(Locale.ROOT);
                String username = String.valueOf(item.get("username")).toLowerCase(Locale.ROOT);
                if (username.contains(lowerCaseQuery) || account.contains(lowerCaseQuery)) {
                    filteredList.add(category);
                    break;
                }
            }
        }
        sortAndDisplayCategories(filteredList);
    }

    private void sortAndDisplayCategories(List<PasswordCategory> categoriesToSort) {
        final ArrayList<PasswordCategory> sortedList = new ArrayList<>(categoriesToSort);
        Collections.sort(sortedList, getMasterComparator());
        // The current list is read before the submit, so the commit callback can compare the old
        // ends with the new ones.
        final List<PasswordCategory> oldList = categoryAdapter.getCurrentList();
        // ListAdapter runs this Runnable after it commits the new list, which then calls
        // applyAdapterChanges with both lists.
        categoryAdapter.submitList(sortedList, new DeferredActionRunnable(this, oldList, sortedList));
    }
    
    // Re-notifies the rows at the first and last positions of the old and new lists.
    private void applyAdapterChanges(List<PasswordCategory> oldList, List<PasswordCategory> newList) {
        // Categories are looked up in the new list by name equality, so a former first or last row
        // is refreshed at its new index. For example, old [A,B,C,D] and new [D,A,B,C] give the set
        // {A,D,C}, so positions 0, 1 and 3 are notified and B at 2 is not.
        Set<PasswordCategory> changedItems = new HashSet<>();
        if (!oldList.isEmpty() && !newList.isEmpty()) {
            changedItems.add(oldList.get(0));
            changedItems.add(newList.get(0));
            if (oldList.size() > 1) changedItems.add(oldList.get(oldList.size() - 1));
            if (newList.size() > 1) changedItems.add(newList.get(newList.size() - 1));
        }

        for (int i = 0; i < newList.size(); i++) {
            if (changedItems.contains(newList.get(i))) {
                categoryAdapter.notifyItemRangeChanged(i, 1);
            }
        }

        // When the list grows from one row or shrinks to one, position 0 is notified again, even
        // if the loop above already did so.
        if ((oldList.size() == 1 && newList.size() > 1) || (oldList.size() > 1 && newList.size() == 1)) {
            if (!newList.isEmpty()) {
                categoryAdapter.notifyItemRangeChanged(0, 1);
            }
        }
    }

    /**
     * Unknown menu ids return early and save nothing. Picking a key keeps the current direction,
     * while the ascending item flips the direction and its check mark. Both settings are then
     * saved, the list is redrawn with or without the active filter, and the options menu is
     * rebuilt.
     */
    public void handleSortSelection(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.sort_by_name) currentSortBy = "name";
        else if (itemId == R.id.sort_by_date) currentSortBy = "date";
        else if (itemId == R.id.sort_by_count) currentSortBy = "count";
        else if (itemId == R.id.sort_order_ascending) {
            isSortAscending = !isSortAscending;
            item.setChecked(isSortAscending);
        } else return;

        sharedPrefs.edit().putString(KEY_SORT_BY, currentSortBy).putBoolean(KEY_SORT_ASCENDING, isSortAscending).apply();
        if (getActivity() != null) {
            EditText searchEditText = getActivity().findViewById(R.id.edittext_search);
            if (searchEditText != null && !searchEditText.getText().toString().isEmpty()) {
                filterCategories(searchEditText.getText().toString());
            } else {
                sortAndDisplayCategories(new ArrayList<>(fullCategoryList));
            }
        }
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    private void onPinClick(int position) {
         // Toggles the pin of the category at an adapter position and ignores positions outside
         // the current list. A new PasswordCategory replaces the old one both in the master list,
         // found by case-insensitive name, and in a copy of the displayed list. A filter in effect
         // therefore stays in effect while the toggled category moves to its sorted place. The pin
         // set is saved at once.
         if (position < 0 || position >= categoryAdapter.getCurrentList().size()) return;
         PasswordCategory currentCategory = categoryAdapter.getCurrentList().get(position);
         PasswordCategory updatedCategory = new PasswordCategory(currentCategory.getName(), currentCategory.getPasswords(), !currentCategory.isPinned(), currentCategory.getIconType(), currentCategory.getIconValue(), currentCategory.getColor());
         int masterIndex = -1;
         for (int i = 0; i < fullCategoryList.size(); i++) if (fullCategoryList.get(i).getName().equalsIgnoreCase(updatedCategory.getName())) { masterIndex = i; break; }
         if (masterIndex != -1) fullCategoryList.set(masterIndex, updatedCategory);
         if (updatedCategory.isPinned()) pinnedCategories.add(updatedCategory.getName());
         else pinnedCategories.remove(updatedCategory.getName());
         sharedPrefs.edit().putStringSet(KEY_PINNED_CATEGORIES, pinnedCategories).apply();
         List<PasswordCategory> baseList = new ArrayList<>(categoryAdapter.getCurrentList());
         baseList.set(position, updatedCategory);
         sortAndDisplayCategories(baseList);
    }
    
    public String getCurrentSortBy() { return currentSortBy; }
    public boolean isSortAscending() { return isSortAscending; }
}
