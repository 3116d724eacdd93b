/*
 * Dialog button listener that holds loosely typed arguments and casts them according to mode. Mode
 * 0 passes an AccountActivity, a text field and a String to the email-password confirmation
 * handler. Any other mode treats them as a settings fragment and two lists. Callers must pair the
 * objects with the mode, or the casts throw ClassCastException.
 */
package com.garvira.password.saver.pro;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;

import java.io.Serializable;
import java.util.ArrayList;

public final class DialogClickAction implements DialogInterface.OnClickListener {

    public final int mode;
    public final Object first;
    public final Object second;
    public final Serializable payload;

    public DialogClickAction(Object first, Object second, Serializable payload, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                AccountActivity ai = (AccountActivity) first;
                TextInputEditText tie = (TextInputEditText) second;
                AccountActivity.onEmailPasswordConfirmed(ai, tie, (String) payload, dialogInterface, i);
                break;
                
            default:
                SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) first;
                // second is copied before the file list is appended, so the caller's list is left
                // unchanged. The merged list goes to the import-mode dialog together with the
                // number of passwords currently saved.
                ArrayList newList = new ArrayList((ArrayList) second);
                ArrayList fileList = (ArrayList) payload;
                newList.addAll(fileList);
                fragment.showImportModeDialog(fragment.loadPasswordList().size(), newList);
                break;
        }
    }
}
