/*
 * Routes a click to one of two CreateEditActivity handlers. kind chooses the handler, and first
 * and second hold its untyped arguments.
 */
package com.garvira.password.saver.pro;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class CreateEditClickHandler implements View.OnClickListener {

    public final int kind;
    public final Object first;
    public final Object second;

    public CreateEditClickHandler(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View v) {
        // Kind 0 expects the activity and its BottomSheetDialog. Any other kind expects an
        // AuthTaskCallbacks whose owner is the activity and whose extra is the dialog, with second
        // as the picked icon string. The casts are checked only at click time, so a mismatched
        // pair throws ClassCastException then.
        switch (kind) {
            case 0:
                CreateEditActivity.dispatchUseTextLogo(
                        (CreateEditActivity) first,
                        (BottomSheetDialog) second,
                        v
                );
                break;

            default:
                AuthTaskCallbacks callbacks = (AuthTaskCallbacks) first;
                CreateEditActivity.dispatchIconPicked(
                        (CreateEditActivity) callbacks.owner,
                        (BottomSheetDialog) callbacks.extra,
                        (String) second
                );
                break;
        }
    }
}
