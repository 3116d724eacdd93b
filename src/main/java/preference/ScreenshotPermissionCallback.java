package preference;

import androidx.preference.Preference;

import java.io.Serializable;

/**
 * A Preference.OnPreferenceChangeListener that is handed only the new value.
 */
public interface ScreenshotPermissionCallback extends Preference.OnPreferenceChangeListener {

    boolean onResult(Serializable newValue);

    @Override
    default boolean onPreferenceChange(Preference preference, Object newValue) {
        return onResult((Serializable) newValue);
    }
}
