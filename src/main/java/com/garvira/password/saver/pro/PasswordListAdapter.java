/*
 * RecyclerView adapter that shows each credential map in items as a password_detail_item card for
 * ViewActivity. Each bind fills the card's texts, sets the password to its masked form, hides
 * empty optional rows through PasswordViewHolder.setFieldOrHide, and attaches new click listeners
 * that capture that row's account and password.
 */
package com.garvira.password.saver.pro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class PasswordListAdapter extends RecyclerView.Adapter {

    /**
     * items and activity are assigned from outside and must be set before the RecyclerView asks
     * for a count or a view. The click listeners read and remove rows directly from this list.
     */
    public ArrayList<HashMap<String, Object>> items;
    public ViewActivity activity;
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PasswordViewHolder vh = (PasswordViewHolder) holder;
        var item = items.get(position);
        // A missing username, website or note becomes empty, so setFieldOrHide hides that row.
        String account  = String.valueOf(item.get("account"));
        String username = Objects.toString(item.get("username"), "");
        String password = String.valueOf(item.get("password"));
        String website  = Objects.toString(item.get("website"), "");
        String note     = Objects.toString(item.get("note"), "");
        // date_time is cast, so it must be stored as a string or be absent. A null or empty value
        // clears the date line, so a recycled card does not keep a previous date.
        String dateTime = (String) item.get("date_time");
        vh.accountText.setText(account);
        String maskedPassword = vh.adapter.activity.getString(R.string.text_password_masked);
        vh.passwordText.setText(maskedPassword);
        TextView dateTextView = vh.dateText;
        if (dateTime != null && !dateTime.isEmpty()) {
            dateTextView.setText("Updated: " + dateTime);
        } else {
            dateTextView.setText("");
        }
        PasswordViewHolder.setFieldOrHide(vh.usernameLayout, vh.usernameText, username);
        PasswordViewHolder.setFieldOrHide(vh.websiteLayout, vh.websiteText, website);
        PasswordViewHolder.setFieldOrHide(vh.noteLayout, vh.noteText, note);
        vh.copyAccountButton.setOnClickListener(new PasswordItemClickListener(vh,account,0));
        vh.copyPasswordButton.setOnClickListener(new PasswordItemClickListener(vh,password,1));
        vh.revealPasswordButton.setOnClickListener(new PasswordItemClickListener(vh,password,2));
        vh.deleteButton.setOnClickListener(new PasswordItemActionListener(vh,1));
        vh.editButton.setOnClickListener(new PasswordItemActionListener(vh,0));
        vh.shareButton.setOnClickListener(new PasswordItemActionListener(vh,2));
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.password_detail_item, parent, false);
        return new PasswordViewHolder(this,view);
    }
}
