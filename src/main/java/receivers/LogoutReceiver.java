package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.password.saver.pro.HomeActivity;

/**
 * Registered by HomeActivity for ACTION_FORCE_LOGOUT, which FirebaseSyncManager sends when the
 * account is blocked. It shows HomeActivity's suspension dialog.
 */
public final class LogoutReceiver extends BroadcastReceiver {
    public final Object host;
    public final int kind;

    public LogoutReceiver(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HomeActivity.showSuspensionDialog((HomeActivity) host);
    }
}
