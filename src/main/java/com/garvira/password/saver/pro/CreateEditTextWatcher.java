/*
 * Reacts to edits in CreateEditActivity text fields, with one instance per field and kind choosing
 * the reaction. Only onTextChanged does work. Kind 0 refreshes the text logo preview while the
 * activity is in text-icon mode and re-runs the icon suggestion. Kind 1 only re-runs the
 * suggestion, and any other kind recomputes password strength from the new text. The activity's
 * icon views and state are reached through its static accessors rather than held here.
 */
package com.garvira.password.saver.pro;

import android.text.Editable;
import android.text.TextWatcher;

import icons.IconLoader;

public final class CreateEditTextWatcher implements TextWatcher {

    public final int kind;
    public final CreateEditActivity activity;

    public CreateEditTextWatcher(CreateEditActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (kind) {
            case 0:
                onSequenceBefore(start, count, after, s);
                break;
            case 1:
                onSequenceBefore(start, count, after, s);
                break;
            default:
                onSequenceBefore(start, count, after, s);
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {

            case 0:
                // Update logo preview if using text mode
                if ("text".equals(CreateEditActivity.getCurrentIconType(activity))) {
                    IconLoader.loadIcon(
                            activity,
                            CreateEditActivity.getPasswordIconImage(activity),
                            CreateEditActivity.getPasswordIconText(activity),
                            CreateEditActivity.getIconContainerCard(activity),
                            "text",
                            s.toString(),
                            null
                    );
                }
                // Update suggestion
                CreateEditActivity.callRunAutoIconSuggestion(activity);
                break;

            case 1:
                CreateEditActivity.callRunAutoIconSuggestion(activity);
                break;

            default:
                // Strength is computed from the whole new text, not only the changed range.
                CreateEditActivity.callUpdatePasswordStrength(activity, s.toString());
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (kind) {
            case 0:
                onEditableAfter(s);
                break;
            case 1:
                onEditableAfter(s);
                break;
            default:
                onEditableAfter(s);
                break;
        }
    }

    private void onSequenceBefore(int s, int c, int a, CharSequence q) {}
    private void onSequenceChanged(int s, int b, int c, CharSequence q) {}
    private void onSequenceAfter(int s, int b, int c, CharSequence q) {}
    private void onEditableAfter(Editable e) {}
    private void onEditableChanged(Editable e) {}
    private void onEditableBefore(Editable e) {}
}
