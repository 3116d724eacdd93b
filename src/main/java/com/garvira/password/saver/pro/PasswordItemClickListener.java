/*
 * Click handler for a row's copy-account (0), copy-password (1) and reveal-password (any other
 * code) buttons, using the text captured when the row was bound.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class PasswordItemClickListener implements View.OnClickListener {
    public final PasswordViewHolder holder;
    public final String text;
    public final int kind;

    public PasswordItemClickListener(PasswordViewHolder holder, String text, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.text = text;
    }
    @Override
    public void onClick(View view) {

        switch (kind) {
            case 0 -> holder.copyToClipboard("Account", text);
            case 1 -> holder.copyToClipboard("Password", text);
            default -> {
                // Reveal flips the holder's passwordVisible flag and chooses both the text and the
                // icon from the new state. After one tap the captured password shows with the
                // visibility-on icon; a second tap brings back the masked string and the
                // visibility-off icon.
                boolean wasVisible;
                var outer = holder;
                wasVisible = outer.passwordVisible;
                outer.passwordVisible = !wasVisible;
                var shownText = !wasVisible
                    ? (text)
                    :
                    holder.adapter.activity.getString(R.string.text_password_masked);
                holder.passwordText.setText(shownText);
                var iconRes = holder.passwordVisible
                    ? (R.drawable.ic_visibility_on)
                    : (R.drawable.ic_visibility_off);
                holder.revealPasswordButton.setImageResource(iconRes);
            }
        }

    }
}
