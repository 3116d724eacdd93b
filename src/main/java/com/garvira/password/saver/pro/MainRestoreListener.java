/*
 * Completes a cloud restore started from MainActivity with the typed master password. On success
 * it stores a fresh salted hash of that password in MainActivity's preferences, then saves the
 * password and moves to the home screen. On failure it shows the error on the password field and a
 * toast.
 */
package com.garvira.password.saver.pro;

import android.util.Base64;
import android.widget.Toast;

import java.security.SecureRandom;

public final class MainRestoreListener implements FirebaseSyncManager.RestoreListener {
    public final MainActivity activity;
    public final String password;
    public MainRestoreListener(MainActivity activity, String password) {
        this.activity = activity;
        this.password = password;
    }
    @Override
    public void onSuccess() {
        MainActivity.invokeDismissProgressDialog(activity);
        SecureRandom random = new SecureRandom();
        // Sixteen random bytes encode with Base64 NO_WRAP to a single 24-character line, which is
        // both stored and used for hashing.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        String saltString = Base64.encodeToString(salt, Base64.NO_WRAP);
        String hashedPassword = AccountActivity.derivePasswordHash(password, saltString);
        MainActivity.getPrefs(activity).edit()
                .putString("master_password_hash", hashedPassword)
                .putString("password_salt", saltString)
                .apply();
        MainActivity.invokeSaveMasterPassword(activity, password);
        Toast.makeText(activity, "Data restored successfully!", Toast.LENGTH_LONG).show();
        MainActivity.invokeNavigateToHome(activity);
    }
    @Override
    public void onFailure(Exception e) {
        MainActivity.invokeDismissProgressDialog(activity);
        MainActivity.getPasswordInputLayout(activity).setError("Restore failed: " + e.getMessage());
        Toast.makeText(activity, "Please check your password and try again.", Toast.LENGTH_LONG).show();
    }
}
