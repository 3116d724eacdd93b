package listeners;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garvira.password.saver.pro.HomeActivity;
import com.garvira.password.saver.pro.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.ValueEventListener;

/**
 * Reads the "update" node: versionCode and url, with optional title, message and versionName (the
 * code stands in for a missing name). A versionCode above the installed one shows HomeActivity's
 * update dialog. Otherwise only a manual check tells the user that the app is up to date, or why
 * the check failed.
 */
public final class UpdateCheckListener implements ValueEventListener {
    public final HomeActivity activity;
    public final boolean isManualCheck;

    public UpdateCheckListener(HomeActivity activity, boolean isManualCheck) {
        this.activity = activity;
        this.isManualCheck = isManualCheck;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        Long latestVersion;
        try {
            latestVersion = snapshot.child("versionCode").getValue(Long.class);
        } catch (DatabaseException e) {
            showManualResult(activity.getString(R.string.toast_update_format_error));
            return;
        }
        String updateUrl = snapshot.child("url").getValue(String.class);
        String versionName = snapshot.child("versionName").getValue(String.class);
        if (latestVersion == null || updateUrl == null) {
            showManualResult(activity.getString(R.string.toast_update_info_error));
        } else if (latestVersion > HomeActivity.getCurrentVersionCode(activity)) {
            HomeActivity.showUpdateDialog(activity,
                    snapshot.child("title").getValue(String.class),
                    snapshot.child("message").getValue(String.class),
                    versionName != null ? versionName : String.valueOf(latestVersion),
                    updateUrl);
        } else {
            showManualResult(activity.getString(R.string.toast_latest_version));
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        showManualResult(activity.getString(R.string.toast_update_check_error, error.getMessage()));
    }

    // An automatic check stays silent unless there is an update.
    private void showManualResult(String message) {
        if (isManualCheck) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
