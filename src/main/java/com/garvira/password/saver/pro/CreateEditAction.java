/*
 * Auth callback for the create/edit screen whose mode decides how a failure is handled, while
 * success does nothing. Mode 0 only clears the screen's manual-icon flag. Any other mode falls
 * back to a text icon built from the current title and shows a short toast.
 */
package com.garvira.password.saver.pro;

import android.widget.Toast;

import icons.IconLoader;

public final class CreateEditAction implements AuthCallback {
    public final int mode;

    public final CreateEditActivity activity;

    public CreateEditAction(CreateEditActivity createEditActivity, int mode) {
        this.mode = mode;
        this.activity = createEditActivity;
    }

    private final void noOpFirst() {
    }

    private final void noOpSecond() {
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure() {
        // Only mode 0 has its own branch, so every other value, including negatives, takes the
        // text-icon fallback.
        switch (this.mode) {
            case 0:
                CreateEditActivity.clearManualIconFlag(this.activity);
                return;
            default:
                CreateEditActivity createEditActivity = this.activity;
                // Type and value are stored first because IconLoader.loadIcon is given the value read back
                // from the activity, here the current title text.
                CreateEditActivity.setCurrentIconType(createEditActivity, "text");
                CreateEditActivity.setCurrentIconValue(createEditActivity, CreateEditActivity.getTextTitle(createEditActivity).getText().toString());
                IconLoader.loadIcon(createEditActivity, CreateEditActivity.getPasswordIconImage(createEditActivity), CreateEditActivity.getPasswordIconText(createEditActivity), CreateEditActivity.getIconContainerCard(createEditActivity), "text", CreateEditActivity.getCurrentIconValue(createEditActivity), null);
                Toast.makeText(createEditActivity, "Could not fetch icon", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
