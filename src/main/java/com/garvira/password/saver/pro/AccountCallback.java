/*
 * Routes AccountActivity callbacks through one class, using an integer kind fixed at construction.
 * An instance can act as a password-confirmation listener or as a Play services task listener.
 * Each method forwards the activity and its single argument to a static AccountActivity handler
 * and does nothing more.
 */
package com.garvira.password.saver.pro;

public final class AccountCallback implements AccountActivity.PasswordConfirmationListener, com.google.android.gms.tasks.OnCompleteListener {
    public final int kind;
    public final AccountActivity act;

    public AccountCallback(AccountActivity context, int action) {
        this.kind = action;
        this.act = context;
    }

    @Override
    public final void onPasswordConfirmed(String enteredPassword) {
        // As a password listener, kind 0 confirms a backup, kind 1 restores data, and any other
        // value, including 2 or negatives, changes the master password.
        switch (kind) {
            case 0:
                AccountActivity.onBackupPasswordConfirmed(act, enteredPassword);
                break;
            case 1:
                AccountActivity.onRestoreDataReady(act, enteredPassword);
                break;
            default:
                AccountActivity.onMasterPasswordChangeConfirmed(act, enteredPassword);
                break;
        }
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task taskResult) {
        // Kinds 3 to 9 each pick their own task handler. Every other value, including 0 to 2,
        // reaches the logout handler. The same kind therefore means something different here than
        // in onPasswordConfirmed.
        switch (kind) {
            case 3:
                AccountActivity.onVaultDeleteTaskComplete(act, taskResult);
                break;
            case 4:
                AccountActivity.onAccountDeletionTaskComplete(act, taskResult);
                break;
            case 5:
                AccountActivity.onDeleteReauthenticated(act, taskResult);
                break;
            case 6:
                AccountActivity.onResumeReloaded(act, taskResult);
                break;
            case 7:
                AccountActivity.onEmailUpdatedInDb(act, taskResult);
                break;
            case 8:
                AccountActivity.onAccountDataCleared(act, taskResult);
                break;
            case 9:
                AccountActivity.onLoginPasswordUpdated(act, taskResult);
                break;
            default:
                AccountActivity.onLogoutTaskComplete(act, taskResult);
                break;
        }
    }
}
