package com.garvira.password.saver.pro;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

/**
 * One row of the home list. A tap opens the category in ViewActivity; the pin button toggles the
 * pin through HomeFragment.
 */
public final class CategoryViewHolder extends RecyclerView.ViewHolder {
    public final CategoryListAdapter adapter;
    public final TextView nameText;
    public final TextView countText;
    public final ImageView iconImage;
    public final MaterialCardView iconContainer;
    public final TextView iconText;
    public final ImageView pinIcon;

    public CategoryViewHolder(CategoryListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.nameText      = view.findViewById(R.id.text_category_title);
        this.countText     = view.findViewById(R.id.text_account_count);
        this.iconImage     = view.findViewById(R.id.category_icon_image);
        this.iconContainer = view.findViewById(R.id.card_logo_background);
        this.iconText      = view.findViewById(R.id.category_icon_text);
        this.pinIcon       = view.findViewById(R.id.button_pin);
        view.setOnClickListener(this::openCategory);
        pinIcon.setOnClickListener(v -> HomeFragment.handlePinClick(adapter.fragment, getAdapterPosition()));
    }

    // A row that is being removed or rebound has no position, and the tap is ignored.
    private void openCategory(View view) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        Intent intent = new Intent(view.getContext(), ViewActivity.class);
        intent.putExtra(ViewActivity.EXTRA_CATEGORY, adapter.getCurrentList().get(position));
        intent.putExtra(HomeActivity.EXTRA_IS_LOGGED_IN, true);
        adapter.fragment.startActivity(intent);
    }
}
