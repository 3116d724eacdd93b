/*
 * Holds one RecyclerView row view and exposes an ImageView field that this constructor leaves
 * unset.
 */
package com.garvira.password.saver.pro;

import android.view.View;
import android.widget.ImageView;

public final class IconViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public ImageView iconView;

    public IconViewHolder(View view) {
        super(view);
    }
}
