/*
 * Sends clicks on AccountActivity's views to its static handlers, choosing one by the action
 * number fixed at construction. Each handler gets the activity and the clicked view.
 */
package com.garvira.password.saver.pro;

import android.view.View;

public final class AccountClickListener implements View.OnClickListener {
    public final int action;
    public final AccountActivity activity;

    public AccountClickListener(AccountActivity accountActivity, int actionType) {
        this.action = actionType;
        this.activity = accountActivity;
    }

    @Override
    public final void onClick(View view) {
        // The mapping is 0 backup now, 1 restore data, 2 change name, 3 change email, 4 change
        // password, 5 change master password, 6 delete account and 7 log out. Every other value
        // goes to toolbar navigation, so action 6 calls onDeleteAccountClick and action 12
        // navigates.
        switch (action) {
            case 0:
                AccountActivity.onBackupNowClick(activity, view);
                break;
            case 1:
                AccountActivity.onRestoreDataClick(activity, view);
                break;
            case 2:
                AccountActivity.onChangeNameClick(activity, view);
                break;
            case 3:
                AccountActivity.onChangeEmailClick(activity, view);
                break;
            case 4:
                AccountActivity.onChangePasswordClick(activity, view);
                break;
            case 5:
                AccountActivity.onChangeMasterPasswordClick(activity, view);
                break;
            case 6:
                AccountActivity.onDeleteAccountClick(activity, view);
                break;
            case 7:
                AccountActivity.onLogoutClick(activity, view);
                break;
            default:
                AccountActivity.onToolbarNavigationClick(activity, view);
                break;
        }
    }
}
