/*
 * Holds the views of one password card and its reveal flag, and gives the adapter and its click
 * listeners two helpers. One shows or hides an optional field row; the other copies text to the
 * system clipboard with a confirming toast. All view lookups happen once, in the constructor,
 * against the card passed in.
 */
package com.garvira.password.saver.pro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

public final class PasswordViewHolder extends RecyclerView.ViewHolder {
    public final PasswordListAdapter adapter;
    public final ImageView revealPasswordButton;
    public final TextView accountText;
    public final TextView usernameText;
    public final TextView passwordText;
    public final LinearLayout usernameLayout;
    public final LinearLayout websiteLayout;
    public final LinearLayout noteLayout;
    public final TextView websiteText;
    public final TextView noteText;
    public final TextView dateText;
    public final ImageView copyAccountButton;
    public final ImageView copyPasswordButton;
    public final View editButton;
    public final View shareButton;
    public final View deleteButton;
    /**
     * Whether this card shows the real password; PasswordItemClickListener flips it and picks the
     * shown text and icon from it.
     */
    public boolean passwordVisible = false;

    public PasswordViewHolder(PasswordListAdapter adapter, View card) {
        super(card);
        this.adapter = adapter;
        this.accountText         = card.findViewById(R.id.text_account);
        this.usernameText        = card.findViewById(R.id.text_username);
        this.passwordText        = card.findViewById(R.id.text_password);
        this.websiteText         = card.findViewById(R.id.text_website);
        this.noteText            = card.findViewById(R.id.text_note);
        this.dateText            = card.findViewById(R.id.text_date);
        this.copyAccountButton   = card.findViewById(R.id.button_copy_account);
        this.copyPasswordButton  = card.findViewById(R.id.button_copy_password);
        this.revealPasswordButton= card.findViewById(R.id.button_reveal_password);
        this.usernameLayout      = card.findViewById(R.id.layout_username);
        this.websiteLayout       = card.findViewById(R.id.layout_website);
        this.noteLayout          = card.findViewById(R.id.layout_note);
        this.editButton          = card.findViewById(R.id.button_edit);
        this.shareButton         = card.findViewById(R.id.button_share);
        this.deleteButton        = card.findViewById(R.id.button_delete_item);
    }
    /**
     * content must not be null, because isEmpty is called on it. Hiding leaves the old text in
     * place but uses GONE, so the row takes no space; the adapter passes an empty string for a
     * missing field.
     */
    public static void setFieldOrHide(LinearLayout container, TextView textView, String content) {
        if (!content.isEmpty()) {
            container.setVisibility(View.VISIBLE);
            textView.setText(content);
        } else {
            container.setVisibility(View.GONE);
        }
    }
    public void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) adapter.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is both the clip description and the toast prefix, so the label Password
        // produces the toast Password copied to clipboard.
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(adapter.activity, label + " copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}
