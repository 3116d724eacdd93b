/*
 * Handles the positive button of the delete confirmation for one list row. It reloads the saved
 * list from the data preferences, removes the map captured when the dialog opened, and writes the
 * list back before it updates the adapter. If the adapter list ends up empty, the activity
 * finishes with RESULT_OK.
 */
package com.garvira.password.saver.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final PasswordViewHolder holder;
    public final HashMap item;
    public final int position;

    public DeleteConfirmListener(PasswordViewHolder holder, HashMap item, int position) {
        this.holder = holder;
        this.item = item;
        this.position = position;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        PasswordListAdapter outer = holder.adapter;
        SharedPreferences sp = outer.activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        String listmapStr = sp.getString("listmap", "[]");
        ArrayList<HashMap<String, Object>> offlineList = new Gson().fromJson(listmapStr, new PasswordListType().getType());
        // remove(item) relies on HashMap equality, so the stored entry must match the row's map
        // key for key. If nothing matches, or the JSON parses to null, nothing is saved, removed
        // or announced.
        if (offlineList != null && offlineList.remove(item)) {
            sp.edit().putString("listmap", new Gson().toJson(offlineList)).apply();
            outer.items.remove(position);
            outer.notifyItemRemoved(position);
            Activity activity = outer.activity;
            Toast.makeText(activity, "Password deleted", Toast.LENGTH_SHORT).show();
            if (outer.items.isEmpty()) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }
}
