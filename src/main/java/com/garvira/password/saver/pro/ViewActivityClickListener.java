/*
 * Click listener for ViewActivity that picks its action from the number given at construction.
 * Action 0 hides the search view, 1 clears the search text, and any other value navigates back.
 * Each handler receives the clicked view.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class ViewActivityClickListener implements View.OnClickListener {
    public final int action;
    public final ViewActivity contextActivity;

    public ViewActivityClickListener(ViewActivity activityContext, int actionType) {
        this.action = actionType;
        this.contextActivity = activityContext;
    }

    @Override
    public final void onClick(View target) {
        switch (action) {
            case 0:
                ViewActivity.hideSearchView(contextActivity, target);
                break;
            case 1:
                ViewActivity.clearSearchText(contextActivity, target);
                break;
            default:
                ViewActivity.navigateBack(contextActivity, target);
                break;
        }
    }
}
