package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.password.saver.pro.HomeFragment;

/**
 * Registered by HomeFragment for DATA_CHANGED, which CreateEditActivity sends after a save. It
 * rebuilds the category list from storage.
 */
public final class FragmentBroadcastReceiver extends BroadcastReceiver {
    public final Object host;
    public final int kind;

    public FragmentBroadcastReceiver(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((HomeFragment) host).loadAndGroupPasswords();
    }
}
