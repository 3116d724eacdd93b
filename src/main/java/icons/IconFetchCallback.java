package icons;

import com.garvira.password.saver.pro.AuthCallback;

/**
 * Told by {@link IconLoader} whether an image icon could be shown; the same callback as
 * AuthCallback, so CreateEditAction serves here too.
 */
public interface IconFetchCallback extends AuthCallback {
}
