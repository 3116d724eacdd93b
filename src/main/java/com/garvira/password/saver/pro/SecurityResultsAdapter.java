/*
 * Backs a RecyclerView that lists security-check results from one mixed list. String rows are
 * section headers, while Vulnerability, TrueDuplicateGroup and InconsistentNameGroup rows share
 * one item layout. The caller's list is copied into a new ArrayList, so removals here change only
 * the adapter's own list. Binding fills title, account and type text and an icon for each row
 * kind. Removing an item also rewrites or drops the matching header, and two helpers filter and
 * map the rows for callers.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public final class SecurityResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public final SecurityCheckFragment fragment;
    /**
     * Mixed row list whose index is the adapter position; each change made to it here is paired
     * with a notify call.
     */
    public final ArrayList items;
    public final ActivityResultLauncher<Intent> editLauncher;

    public SecurityResultsAdapter(Context context, List items, ActivityResultLauncher<Intent> editLauncher, SecurityCheckFragment fragment) {
        this.context = context;
        this.items = new ArrayList(items);
        this.editLauncher = editLauncher;
        this.fragment = fragment;
    }

    // View type of a row: header, vulnerability, duplicate group or name group.
    @Override
    public final int getItemViewType(int position) {
        Object item = this.items.get(position);
        if (item instanceof String) {
            return 0;
        }
        if (item instanceof Vulnerability) {
            return 1;
        }
        if (item instanceof TrueDuplicateGroup) {
            return 2;
        }
        // Any other object yields -1; onCreateViewHolder still gives that row the item layout, and
        // onBindViewHolder leaves it unbound.
        return item instanceof InconsistentNameGroup ? 3 : -1;
    }

    // Creates the holder for a row of the given view type.
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.list_header_security, parent, false);
            TextViewHolder tvh = new TextViewHolder(view);
            tvh.textView = view.findViewById(R.id.text_header);
            return tvh;
        }
        // Types 1, 2, 3 and -1 all get the same VulnerabilityViewHolder; binding decides what goes
        // into its views.
        return new VulnerabilityViewHolder(this, inflater.inflate(R.layout.security_result_item, parent, false));
    }

    // Binds the row at the given position; the view type is taken from the holder.
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rHolder, int position) {
        int viewType = rHolder.getItemViewType();
        switch (viewType) {
            case 0:
                TextViewHolder tHolder = (TextViewHolder) rHolder;
                String header = (String) this.items.get(position);
                tHolder.textView.setText(header);
                return;
            case 1:
                VulnerabilityViewHolder vHolder = (VulnerabilityViewHolder) rHolder;
                Vulnerability item = (Vulnerability) this.items.get(position);
                HashMap data = item.passwordData;

                // A missing key, a null map and a null value all show as empty text rather than
                // "null".
                String title = valueOrEmpty(vHolder.adapter, data, "title");
                vHolder.titleView.setText(title);

                String account = valueOrEmpty(vHolder.adapter, data, "account");
                vHolder.accountView.setText(account);

                vHolder.typeView.setText(item.type);

                // The icon comes from comparing the type text with localized strings: compromised
                // gets ic_security, weak gets ic_key_off, and any other type falls back to
                // ic_copy.
                if (item.type.equals(vHolder.adapter.context.getString(R.string.vulnerability_type_compromised))) {
                    vHolder.iconView.setImageResource(R.drawable.ic_security);
                    return;
                }
                if (item.type.equals(vHolder.adapter.context.getString(R.string.vulnerability_type_weak))) {
                    vHolder.iconView.setImageResource(R.drawable.ic_key_off);
                    return;
                } else {
                    vHolder.iconView.setImageResource(R.drawable.ic_copy);
                    return;
                }
            case 2:
                VulnerabilityViewHolder vHolderDup = (VulnerabilityViewHolder) rHolder;
                TrueDuplicateGroup dupGroup = (TrueDuplicateGroup) this.items.get(position);

                vHolderDup.iconView.setImageResource(R.drawable.ic_copy);

                // Title and account come from the group's first entry, so the group must hold at
                // least one item; the type line shows the group size, e.g. 3 for a group of three.
                HashMap firstItem = dupGroup.items.get(0);

                String dupTitle = valueOrEmpty(vHolderDup.adapter, firstItem, "title");
                vHolderDup.titleView.setText(dupTitle);

                String dupAccount = valueOrEmpty(vHolderDup.adapter, firstItem, "account");
                vHolderDup.accountView.setText(dupAccount);
                vHolderDup.typeView.setText(vHolderDup.adapter.context.getString(R.string.results_item_type_true_duplicate, dupGroup.items.size()));
                return;
            case 3:
                VulnerabilityViewHolder vHolderName = (VulnerabilityViewHolder) rHolder;
                InconsistentNameGroup nameGroup = (InconsistentNameGroup) this.items.get(position);
                vHolderName.iconView.setImageResource(R.drawable.ic_label);
                String nameTitle = vHolderName.adapter.context.getString(R.string.results_item_title_standardize, nameGroup.standardName);
                vHolderName.titleView.setText(nameTitle);
                // Entries are mapped by SecurityCheckMapper, repeats are dropped with distinct,
                // and the rest are joined by ProgressBarUtils.commaJoiner for the affects line;
                // the type line counts all entries, so two entries that map to the same text show
                // once but count as 2.
                String quotedTitles = (String) nameGroup.items.stream().map(new SecurityCheckMapper(vHolderName, 5)).distinct().collect(ProgressBarUtils.commaJoiner());
                String nameAccounts = vHolderName.adapter.context.getString(R.string.results_item_affects, quotedTitles);
                vHolderName.accountView.setText(nameAccounts);
                String nameType = vHolderName.adapter.context.getString(R.string.results_item_type_inconsistent_name, nameGroup.items.size());
                vHolderName.typeView.setText(nameType);
                return;
            default:
        }
    }

    // Number of rows.
    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Keeps the rows accepted by SecurityCheckPredicate(1) and maps each one through
     * SecurityCheckStaticMapper(3) into a new list; the adapter's rows are left unchanged.
     */
    public final List getInconsistentNameData() {
        return (List) this.items.stream().filter(new SecurityCheckPredicate(1)).map(new SecurityCheckStaticMapper(3)).collect(Collectors.toList());
    }

    /**
     * Same pipeline as getInconsistentNameData, with predicate kind 2 and mapper kind 4.
     */
    public final List getDuplicateData() {
        return (List) this.items.stream().filter(new SecurityCheckPredicate(2)).map(new SecurityCheckStaticMapper(4)).collect(Collectors.toList());
    }

    /**
     * The adapter argument is not read; the result depends only on data and key.
     */
    public static String valueOrEmpty(SecurityResultsAdapter adapter, HashMap data, String key) {
        if (data != null && data.containsKey(key)) {
            Object value = data.get(key);
            return value != null ? String.valueOf(value) : "";
        }
        return "";
    }

    /**
     * Removes the first equal item and then fixes the section header that starts with
     * headerPrefix; an item not in the list changes nothing.
     */
    public final void removeItemAndUpdateHeader(Serializable itemToRemove, String headerPrefix) {
        int index = this.items.indexOf(itemToRemove);
        if (index != -1) {
            this.items.remove(index);
            notifyItemRangeRemoved(index, 1);
            // Counted after the removal, so the removed row is not among the rows matching this
            // FilterPredicate.
            long groupCount = this.items.stream().filter(new FilterPredicate(itemToRemove, 3)).count();
            int headerIndex = -1;
            int i = 0;
            while (true) {
                if (i >= this.items.size()) {
                    break;
                }
                // Finds the first String row that starts with headerPrefix; non-String rows are
                // skipped.
                if (!(this.items.get(i) instanceof String) || !((String) this.items.get(i)).startsWith(headerPrefix)) {
                    i++;
                } else {
                    headerIndex = i;
                    break;
                }
            }
            // With 2 matches left, the header becomes headerPrefix + " (2 groups)"; with none
            // left, the header row itself is removed. If no header matches, only the item removal
            // happens.
            if (headerIndex != -1) {
                if (groupCount > 0) {
                    this.items.set(headerIndex, headerPrefix + " (" + groupCount + " groups)");
                    notifyItemRangeChanged(headerIndex, 1);
                    return;
                } else {
                    this.items.remove(headerIndex);
                    notifyItemRangeRemoved(headerIndex, 1);
                    return;
                }
            }
        }
    }
}
