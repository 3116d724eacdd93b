/*
 * Click handler for a password row's edit (0), delete (1) and share (any other code) buttons. Each
 * action reads the row's adapter position at click time and does nothing if the holder is no
 * longer bound to a position. Edit finds the row in the saved list and opens CreateEditActivity,
 * delete asks for confirmation, and share sends the credentials as plain text through a chooser.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public final class PasswordItemActionListener implements View.OnClickListener {
    public final PasswordViewHolder holder;
    public final int action;

    public PasswordItemActionListener(PasswordViewHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }
    @Override
    public void onClick(View view) {

        switch (action) {
            case 0 -> {
                // The position is read on click rather than captured at bind time, so rows moved
                // or removed since binding still resolve to the current item.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    PasswordListAdapter adapter = holder.adapter;
                    HashMap item = adapter.items.get(position);
                    ViewActivity activity = adapter.activity;
                    String json = activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("listmap", "[]");
                    Gson gson = new Gson();
                    ArrayList<HashMap<String, Object>> savedList = gson.fromJson(json, new PasswordListType().getType());
                    // The saved index is found by map equality, not taken from the adapter
                    // position; -1 means no stored map equals this row, and the user is asked to
                    // refresh.
                    int index = savedList.indexOf(item);
                    if (index != -1) {
                        Intent intent = new Intent(activity, CreateEditActivity.class);
                        // The edit screen gets the saved-list index as a string under position and
                        // the adapter position as an int under ADAPTER_POSITION; the result
                        // returns to ViewActivity under REQUEST_EDIT.
                        intent.putExtra("for", "edit");
                        String indexString = String.valueOf(index);
                        intent.putExtra("position", indexString);
                        intent.putExtra("ADAPTER_POSITION", position);
                        intent.putExtra("USER_LOGGED_IN", true);
                        activity.startActivityForResult(intent, ViewActivity.REQUEST_EDIT);
                    }
                    else {
                        String message = "Item not found. Please refresh.";
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            case 1 -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    PasswordListAdapter outer = holder.adapter;
                    HashMap item = outer.items.get(position);
                    new MaterialAlertDialogBuilder(outer.activity)
                        .setTitle("Delete Item")
                        .setMessage("Are you sure you want to delete this item permanently?")
                        .setPositiveButton("Delete", new DeleteConfirmListener(holder,item,position))
                        .setNegativeButton("Cancel", null)
                        .show();
                }
            }
            default -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    PasswordListAdapter adapter = holder.adapter;
                    HashMap data = adapter.items.get(position);
                    // String.valueOf turns a missing value into the text null, so an absent
                    // username still passes the isEmpty check below, while an empty one is left
                    // out.
                    var title    = String.valueOf(data.get("title"));
                    var account  = String.valueOf(data.get("account"));
                    var username = String.valueOf(data.get("username"));
                    var password = String.valueOf(data.get("password"));
                    // Example: title Mail, account a, empty username and password p give the lines
                    // Credentials for: Mail, a blank line, Account: a and Password: p.
                    StringBuilder sb = new StringBuilder("Credentials for: ").append(title).append("\n\n")
                        .append("Account: ").append(account)
                        .append("\n");
                    if (!username.isEmpty()) {
                        sb.append("Username: ").append(username).append("\n");
                    }
                    sb.append("Password: ").append(password);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Password Details for " + title);
                    intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    var wth = Intent.createChooser(intent, "Share via");
                    adapter.activity.startActivity(wth);
                }
            }
        }

    }
}
