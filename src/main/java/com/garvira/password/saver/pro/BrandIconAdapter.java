/*
 * Shows a RecyclerView of icons that ship with the app. Each position holds an asset file name,
 * which is turned into an asset URL and loaded into that row's image view. A tap on the row hands
 * the same name to the supplied callbacks through a CreateEditClickHandler.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import icons.IconLoader;

public final class BrandIconAdapter extends RecyclerView.Adapter {
    /**
     * Raw list whose entries must be String file names, because any other type fails the cast in
     * onBindViewHolder.
     */
    public final ArrayList icons;
    public final AuthTaskCallbacks itemClickListener;

    public BrandIconAdapter(ArrayList icons, AuthTaskCallbacks clickListener) {
        this.icons = icons;
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return this.icons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IconViewHolder iconHolder = (IconViewHolder) holder;
        String iconName = (String) this.icons.get(position);
        
        String iconUrl = "file:///android_asset/brand_icons/" + iconName;

        Context context = iconHolder.itemView.getContext();
        IconLoader.loadIcon(context, iconHolder.iconView, null, null, "image", iconUrl, null);

        // A new listener is set on every bind and replaces the one from the row's earlier
        // position, so a recycled row reports the name it now shows.
        iconHolder.itemView.setOnClickListener(
                new CreateEditClickHandler(1, this.itemClickListener, iconName));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_asset_icon, parent, false);
        IconViewHolder holder = new IconViewHolder(v);
        // The image view is looked up once and cached on the holder, and onBindViewHolder depends
        // on it already being set here.
        holder.iconView = (ImageView) v.findViewById(R.id.icon_image_view);
        return holder;
    }
}
