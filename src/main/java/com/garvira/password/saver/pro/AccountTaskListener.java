/*
 * Completion listener for Play services tasks that carries a string along with the activity. The
 * kind picks the handler: 0 name updated, 1 email update authorized, 2 login password verified, 3
 * name synced, and any other value auth email updated. The string reaches that handler unchanged,
 * together with the finished task.
 */
package com.garvira.password.saver.pro;

public final class AccountTaskListener implements com.google.android.gms.tasks.OnCompleteListener {
    public final int kind;
    public final AccountActivity act;
    public final String text;

    public AccountTaskListener(AccountActivity context, String text, int action) {
        this.kind = action;
        this.act = context;
        this.text = text;
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task taskResult) {
        switch (kind) {
            case 0:
                AccountActivity.onUserNameUpdated(act, text, taskResult);
                break;
            case 1:
                AccountActivity.onEmailUpdateAuthorized(act, text, taskResult);
                break;
            case 2:
                AccountActivity.onLoginPasswordVerified(act, text, taskResult);
                break;
            case 3:
                AccountActivity.onUserNameSynced(act, text, taskResult);
                break;
            default:
                AccountActivity.onAuthEmailUpdated(act, text, taskResult);
                break;
        }
    }
}
