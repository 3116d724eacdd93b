/*
 * Runs one deferred action chosen by kind, casting owner and payload to whatever that branch
 * needs. Kinds 0, 1 and 3 to 6 forward to static helpers on the security check screen, the edit
 * screen and the sync manager, and any other kind starts an import of the payload list. Kind 2
 * runs the import scan: it buffers the file, picks JSON or CSV, compares each row with the stored
 * passwords, and posts the outcome to the fragment's handler. That outcome is a SettingsRunnable,
 * a kind-7 SettingsDispatcher or a DuplicateCheckRunnable.
 */
package com.garvira.password.saver.pro;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runnable whose action is selected by {@code kind}. Kind 2 parses an
 * import file (JSON or CSV) and sorts its entries into new ones and
 * duplicates of the stored passwords.
 */
public final class SettingsDispatcher implements Runnable {

    /**
     * 2 is the import scan, 0, 1 and 3 to 6 call helpers, and any other value, including the 7
     * that kind 2 posts, reaches startImport.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public SettingsDispatcher(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> SecurityCheckFragment.mergeInconsistentTitles(
                    (SecurityCheckFragment) owner, (InconsistentNameGroup) payload);
            case 1 -> SecurityCheckFragment.mergeTrueDuplicates(
                    (SecurityCheckFragment) owner, (TrueDuplicateGroup) payload);
            case 2 -> {
                Uri uri = (Uri) payload;
                SettingsActivity.SettingsFragment self =
                        (SettingsActivity.SettingsFragment) owner;
                ArrayList<HashMap<String, String>> data = null;
                try (InputStream inputStream = self.requireContext().getContentResolver().openInputStream(uri)) {
                    // The whole file is buffered so it can be read twice: once for its first line,
                    // then again from the start by the parser.
                    ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = inputStream.read(chunk)) != -1) {
                        bufferStream.write(chunk, 0, count);
                    }
                    byte[] buffer = bufferStream.toByteArray();
                    // Peek at the first line: JSON starts with "[", anything else is read as CSV.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.ByteArrayInputStream(buffer), StandardCharsets.UTF_8));
                    String firstLine = reader.readLine();
                    reader.close();

                    // A null first line means the file is empty; the resulting empty list leads to
                    // the same no-data path as a parse error.
                    if (firstLine == null) {
                        data = new ArrayList<>();
                    } else {
                        InputStream dataStream = new java.io.ByteArrayInputStream(buffer);
                        if (firstLine.trim().startsWith("[")) {
                            java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            data = new Gson().fromJson(new BufferedReader(new InputStreamReader(dataStream, StandardCharsets.UTF_8)), type);
                        } else {
                            data = self.parseCsv(dataStream);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SettingsFragment", "File parsing failed", e);
                    data = null;
                }
                Handler handler = self.handler;

                // Both a failed parse and an empty result post SettingsRunnable kind 1, and no
                // comparison takes place.
                if (data == null || data.isEmpty()) {
                    handler.post(new SettingsRunnable(self, 1));
                } else {
                    final ArrayList<HashMap<String, String>> existingPasswords = self.loadPasswordList();
                    // With no stored passwords nothing can collide, so every parsed row goes to
                    // the kind-7 path, which calls startImport with true.
                    if (existingPasswords.isEmpty()) {
                        handler.post(new SettingsDispatcher(7, self, data));
                    } else {
                        final ArrayList<HashMap<String, String>> finalData = data;
                        ArrayList<HashMap<String, String>> newPasswords = new ArrayList<>();
                        ArrayList<HashMap<String, String>> duplicates = new ArrayList<>();
                        // A signature is title, login and password joined by ||. Title and login
                        // are lower-cased with Locale.ROOT, while the password keeps its case.
                        HashSet<String> existingSignatures = new HashSet<>();

                        for (HashMap<String, String> p : existingPasswords) {
                            String title = SettingsActivity.SettingsFragment.getMapString(p, "title").toLowerCase(java.util.Locale.ROOT);
                            String pass = SettingsActivity.SettingsFragment.getMapString(p, "password");
                            String account = SettingsActivity.SettingsFragment.getMapString(p, "account").toLowerCase(java.util.Locale.ROOT);
                            String username = SettingsActivity.SettingsFragment.getMapString(p, "username").toLowerCase(java.util.Locale.ROOT);
                            // A stored entry adds one signature per distinct, non-empty login
                            // field, so an imported row matches whether its login was stored as
                            // account or username. For example, title Mail, account a, username b
                            // and password x give mail||a||x and mail||b||x. An entry with both
                            // logins empty adds no signature and so never matches.
                            if (!account.isEmpty())
                                existingSignatures.add(title + "||" + account + "||" + pass);
                            if (!username.isEmpty() && !username.equals(account))
                                existingSignatures.add(title + "||" + username + "||" + pass);
                        }

                        // Imported rows are keyed by their account field only; the username is not
                        // consulted here.
                        for (HashMap<String, String> newPass : finalData) {
                            String title = SettingsActivity.SettingsFragment.getMapString(newPass, "title").toLowerCase(java.util.Locale.ROOT);
                            String password = SettingsActivity.SettingsFragment.getMapString(newPass, "password");
                            String account = SettingsActivity.SettingsFragment.getMapString(newPass, "account").toLowerCase(java.util.Locale.ROOT);
                            String signature = title + "||" + account + "||" + password;
                            if (existingSignatures.contains(signature)) {
                                duplicates.add(newPass);
                            } else {
                                newPasswords.add(newPass);
                                // Each accepted signature is added to the set, so a repeated row
                                // in the same file counts as a duplicate. For example, two rows of
                                // Mail, a, x give one new entry and one duplicate.
                                existingSignatures.add(signature);
                            }
                        }

                        // The arguments follow the slot order DuplicateCheckRunnable reads: new
                        // entries, duplicates, the full file, the stored list, and then kind 1.
                        handler.post(new DuplicateCheckRunnable(self, newPasswords, duplicates, finalData, existingPasswords, 1));
                    }
                }
            }
            case 3 -> CreateEditActivity.dispatchFabLayout(
                    (CreateEditActivity) owner, (ExtendedFloatingActionButton) payload);
            case 4 -> FirebaseSyncManager.postBackupFailure(
                    (FirebaseSyncManager.BackupListener) owner, (Exception) payload);
            case 5 -> FirebaseSyncManager.postSyncFailure(
                    (FirebaseSyncManager.SyncListener) owner, (Exception) payload);
            case 6 -> FirebaseSyncManager.postRestoreFailure(
                    (FirebaseSyncManager.RestoreListener) owner, (Exception) payload);
            // This branch also serves kind 7 from the scan above, passing true to startImport
            // together with the list.
            default -> ((SettingsActivity.SettingsFragment) owner)
                    .startImport((ArrayList<HashMap<String, String>>) payload, true);
        }
    }
}
