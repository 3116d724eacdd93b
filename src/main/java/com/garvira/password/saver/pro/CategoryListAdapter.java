package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import icons.IconLoader;

import java.util.List;

public final class CategoryListAdapter extends q0.G_2 {

    public final HomeFragment fragment;

    public CategoryListAdapter(HomeFragment fragment) {
        super(HomeFragment.getDiffCallback());
        this.fragment = fragment;
    }

    @Override
    public q0.k0_2 g(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_list_item, parent, false);
        return new CategoryViewHolder(this, view);
    }

    @Override
    public void e(q0.k0_2 holder, int position) {
        CategoryViewHolder vh = (CategoryViewHolder) holder;
        HomeFragment.PasswordCategory category = (HomeFragment.PasswordCategory) d.f.get(position);

        int itemCount = a();
        int backgroundRes;
        if (itemCount == 1) {
            backgroundRes = R.drawable.password_item_shape_alone;
        } else if (position == 0) {
            backgroundRes = R.drawable.password_item_shape_top;
        } else if (position == itemCount - 1) {
            backgroundRes = R.drawable.password_item_shape_bottom;
        } else {
            backgroundRes = R.drawable.password_item_shape_middle;
        }

        View itemView = vh.a;
        itemView.setBackgroundResource(backgroundRes);
        vh.nameText.setText(category.getName());

        int count = category.getAccountCount();
        Resources res = vh.adapter.fragment.getResources();
        vh.countText.setText(res.getQuantityString(R.plurals.accounts_count, count, count));

        String avatarValue = "text".equals(category.getIconType()) ? category.getName() : category.getIconValue();
        
        // Load the category icon into the holder's views
        Context ctx = itemView.getContext();
        IconLoader.loadIcon(
                ctx, vh.iconImage, vh.iconContainer, vh.iconText, 
                category.getIconType(), avatarValue, null
        );

        vh.pinIcon.setImageResource(
                category.isPinned() ? R.drawable.ic_pin_filled : R.drawable.ic_pin_outline);
    }

    @Override
    public void f(q0.k0_2 holder, int position, List payloads) {
        CategoryViewHolder vh = (CategoryViewHolder) holder;
        
        if (payloads.isEmpty()) {
            e(vh, position);
        } else if (payloads.get(0).equals("PAYLOAD_PIN_CHANGED")) {
            HomeFragment.PasswordCategory category = (HomeFragment.PasswordCategory) d.f.get(position);
            vh.pinIcon.setImageResource(
                    category.isPinned() ? R.drawable.ic_pin_filled : R.drawable.ic_pin_outline);
        } else {
            e(vh, position);
        }
    }
}
