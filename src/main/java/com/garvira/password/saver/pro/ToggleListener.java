/*
 * Switch listener shared by three activities, dispatching by type. Type 0 goes to
 * AccountActivity's auto-backup toggle, type 1 to AuthActivity's checked-change handler, and any
 * other value to MainActivity's fingerprint switch. Each branch casts the stored activity to the
 * class it expects, so the type must match the activity or a ClassCastException follows.
 */
package com.garvira.password.saver.pro;

import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int type;
    public final AppCompatActivity parent;

    public ToggleListener(AppCompatActivity activity, int eventType) {
        this.type = eventType;
        this.parent = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (type) {
            case 0:
                AccountActivity.onAutoBackupToggled((AccountActivity) parent, button, isChecked);
                break;
            case 1:
                AuthActivity.callCheckedChanged((AuthActivity) parent, button, isChecked);
                break;
            default:
                MainActivity.invokeFingerprintSwitchChanged((MainActivity) parent, button, isChecked);
                break;
        }
    }
}
