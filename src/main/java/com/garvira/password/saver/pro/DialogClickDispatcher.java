/*
 * Lets one DialogInterface click listener class serve several dialogs. caseId picks the action,
 * and target and payload are cast to the types that action expects. Cases 0, 1, 3 and the default
 * hand off directly to static methods on the owning screen. Case 2 finds a password entry again in
 * the stored list and opens the editor at that index.
 */
package com.garvira.password.saver.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    /**
     * 0 and 1 go to SecurityCheckFragment, 2 edits a vulnerability's entry, 3 goes to
     * AuthActivity, and any other value goes to HomeActivity.openUpdateLink.
     */
    public final int caseId;
    /**
     * Must match the casts used for caseId, because a mismatched target or payload throws
     * ClassCastException only when the button is clicked.
     */
    public final Object target;

    public final Object payload;

    public DialogClickDispatcher(int caseId, Object target, Object payload) {
        this.caseId = caseId;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.caseId) {
            case 0 -> SecurityCheckFragment.onFixTrueDuplicateConfirmed((SecurityCheckFragment) this.target, (TrueDuplicateGroup) this.payload, dialog, which);
            case 1 -> SecurityCheckFragment.onFixInconsistentNameConfirmed((SecurityCheckFragment) this.target, (InconsistentNameGroup) this.payload, dialog, which);
            case 2 -> {
                final VulnerabilityViewHolder holder = (VulnerabilityViewHolder) this.target;
                final HashMap<String, Object> map = ((Vulnerability) this.payload).passwordData;
                final SecurityResultsAdapter adapter = holder.adapter;

                // Reads the same data file and listmap key that FirebaseSyncManager restores into,
                // so the index found is a position in the list as currently saved.
                final SharedPreferences prefs = adapter.context.getSharedPreferences("data", Context.MODE_PRIVATE);
                final String passwordListJson = prefs.getString("listmap", "[]");
                final Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
                // A null parse result skips the search and leaves the index at -1, which leads to
                // the toast.
                final ArrayList<HashMap<String, Object>> fullList = new Gson().fromJson(passwordListJson, listType);

                // Find the index of the item using the HashMap
                int itemIndex = -1;
                if (fullList != null) {
                    for (int i = 0; i < fullList.size(); i++) {
                        // Compare the maps to find the correct item
                        if (Objects.equals(fullList.get(i), map)) {
                            itemIndex = i;
                            break;
                        }
                    }
                }

                Context context = adapter.context;
                if (itemIndex != -1) {
                    // If we found the index, proceed safely
                    Intent intent = new Intent(context, CreateEditActivity.class);
                    intent.putExtra("for", "edit");
                    // The index travels as a String extra, so the editor has to parse it back into
                    // a number.
                    intent.putExtra("position", String.valueOf(itemIndex)); // Use the fresh index
                    intent.putExtra("USER_LOGGED_IN", true);
                    // Going through the adapter's registered launcher delivers the editor's result
                    // back to that registration.
                    adapter.editLauncher.launch(intent);
                } else {
                    // Handle error if item is not found (rare edge case)
                    Toast.makeText(context, R.string.toast_item_not_found_error, Toast.LENGTH_SHORT).show();
                }
            }
            case 3 -> AuthActivity.callSendResetFromDialog((AuthActivity) this.target, (TextInputEditText) this.payload, dialog, which);
            default -> HomeActivity.openUpdateLink((HomeActivity) this.target, (String) this.payload, dialog, which);
        }
    }
}
