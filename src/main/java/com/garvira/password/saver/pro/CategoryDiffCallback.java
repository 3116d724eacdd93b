/*
 * Adapts the list-based comparison rules of StringTaskListener to DiffUtil's per-item callback.
 * Each call wraps the two categories in one-element lists and asks about index 0 on each side.
 */
package com.garvira.password.saver.pro;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Collections;

import app.ui.compat.StringTaskListener;
import kotlin.Pair;

/**
 * Compares two categories by the rules in StringTaskListener, which read the old and new lists:
 * here each list holds just the one category.
 */
public final class CategoryDiffCallback extends DiffUtil.ItemCallback<HomeFragment.PasswordCategory> {

    /**
     * A new rules object is built on every call, so no state is kept between comparisons.
     */
    private static StringTaskListener rules(HomeFragment.PasswordCategory oldItem, HomeFragment.PasswordCategory newItem) {
        return new StringTaskListener(new Pair<>(Collections.singletonList(oldItem), Collections.singletonList(newItem)), 0);
    }

    @Override
    public boolean areItemsTheSame(@NonNull HomeFragment.PasswordCategory oldItem, @NonNull HomeFragment.PasswordCategory newItem) {
        return rules(oldItem, newItem).areItemsTheSame(0, 0);
    }

    @Override
    public boolean areContentsTheSame(@NonNull HomeFragment.PasswordCategory oldItem, @NonNull HomeFragment.PasswordCategory newItem) {
        return rules(oldItem, newItem).areContentsTheSame(0, 0);
    }

    @Override
    public Object getChangePayload(@NonNull HomeFragment.PasswordCategory oldItem, @NonNull HomeFragment.PasswordCategory newItem) {
        // The payload comes from the same rules as the two checks above, which keeps them
        // consistent.
        return rules(oldItem, newItem).getChangePayload(0, 0);
    }
}
