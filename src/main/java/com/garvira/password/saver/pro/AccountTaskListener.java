package com.garvira.password.saver.pro;

public final class AccountTaskListener implements com.google.android.gms.tasks.OnCompleteListener {
    public final int typ;
    public final AccountActivity act;
    public final String str;

    public AccountTaskListener(AccountActivity context, String text, int action) {
        this.typ = action;
        this.act = context;
        this.str = text;
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task taskResult) {
        switch (typ) {
            case 0:
                AccountActivity.onUserNameUpdated(act, str, taskResult);
                break;
            case 1:
                AccountActivity.onEmailUpdateAuthorized(act, str, taskResult);
                break;
            case 2:
                AccountActivity.onLoginPasswordVerified(act, str, taskResult);
                break;
            case 3:
                AccountActivity.onUserNameSynced(act, str, taskResult);
                break;
            default:
                AccountActivity.onAuthEmailUpdated(act, str, taskResult);
                break;
        }
    }
}
