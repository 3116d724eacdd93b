/*
 * Positive-button handler for several dialogs, chosen by the kind code. Kind 0 goes to
 * AuthActivity's suspended-logout method and kind 1 to SecurityCheckFragment's fix-all
 * confirmation. Kind 2 starts an export from the settings fragment, and any other kind confirms a
 * deletion in ViewActivity.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int kind;

    public DialogClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (kind) {
            case 0 -> AuthActivity.invokeSuspendedLogout((AuthActivity) owner, dialog, which);
            case 1 -> SecurityCheckFragment.invokeOnFixAllConfirmed((SecurityCheckFragment) owner, dialog, which);
            case 2 -> {
                var outer = (SettingsActivity.SettingsFragment) owner;
                var text    = outer.createProgressDialog(outer.getString(R.string.progress_dialog_exporting));
                text.show();
                TextView log = (TextView) text.findViewById(R.id.text_progress_log);
                LinearProgressIndicator bar = (LinearProgressIndicator) text.findViewById(R.id.progress_bar);
                // The export runs as ActionRunnable kind 1 on the fragment's executor, away from
                // the click thread, and receives the dialog, its log text view and its progress
                // bar.
                var adapter = new ActionRunnable(outer,log,bar,text,1);
                outer.executor.execute(adapter);
            }
            default -> ViewActivity.confirmDelete((ViewActivity) owner, dialog, which);
        }

    }
}
