/*
 * Shows HomeFragment's categories in a RecyclerView and diffs list updates with the fragment's
 * callback. Each row gets a background shape from its position, so the rows read as one grouped
 * block. Each row also shows the name, a plural account count, the icon and the pin state. A
 * partial bind carrying the pin-change payload redraws only the pin icon.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;

import icons.IconLoader;

import java.util.List;

public final class CategoryListAdapter extends ListAdapter<HomeFragment.PasswordCategory, CategoryViewHolder> {

    public final HomeFragment fragment;

    public CategoryListAdapter(HomeFragment fragment) {
        super(HomeFragment.getDiffCallback());
        this.fragment = fragment;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_list_item, parent, false);
        return new CategoryViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryViewHolder vh = holder;
        HomeFragment.PasswordCategory category = getItem(position);

        int itemCount = getItemCount();
        int backgroundRes;
        // A lone item uses the standalone shape. Otherwise the first row is the top, the last is
        // the bottom and the rest are middle. With three items, positions 0, 1 and 2 get top,
        // middle and bottom.
        if (itemCount == 1) {
            backgroundRes = R.drawable.password_item_shape_alone;
        } else if (position == 0) {
            backgroundRes = R.drawable.password_item_shape_top;
        } else if (position == itemCount - 1) {
            backgroundRes = R.drawable.password_item_shape_bottom;
        } else {
            backgroundRes = R.drawable.password_item_shape_middle;
        }

        View itemView = vh.itemView;
        itemView.setBackgroundResource(backgroundRes);
        vh.nameText.setText(category.getName());

        int count = category.getAccountCount();
        Resources res = vh.adapter.fragment.getResources();
        // count is passed twice: once to choose the plural form and once as the format argument.
        vh.countText.setText(res.getQuantityString(R.plurals.accounts_count, count, count));

        // Text-type icons are drawn from the category name, while other types use the stored icon
        // value.
        String avatarValue = "text".equals(category.getIconType()) ? category.getName() : category.getIconValue();
        
        // Load the category icon into the holder's views
        Context ctx = itemView.getContext();
        IconLoader.loadIcon(
                ctx, vh.iconImage, vh.iconText, vh.iconContainer,
                category.getIconType(), avatarValue, null
        );

        vh.pinIcon.setImageResource(
                category.isPinned() ? R.drawable.ic_pin_filled : R.drawable.ic_pin_outline);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position, List payloads) {
        CategoryViewHolder vh = holder;
        
        // Only the first payload is checked. If it is the pin marker, the row keeps its other
        // views and only swaps the pin drawable. An empty list or any other first payload triggers
        // a full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(vh, position);
        } else if (payloads.get(0).equals("PAYLOAD_PIN_CHANGED")) {
            HomeFragment.PasswordCategory category = getItem(position);
            vh.pinIcon.setImageResource(
                    category.isPinned() ? R.drawable.ic_pin_filled : R.drawable.ic_pin_outline);
        } else {
            onBindViewHolder(vh, position);
        }
    }
}
