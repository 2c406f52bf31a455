package settings;

import android.preference.PreferenceFragment;

/** Base of the app's preference screens (the framework PreferenceFragment). */
public abstract class BasePreferenceFragment extends PreferenceFragment {
}
