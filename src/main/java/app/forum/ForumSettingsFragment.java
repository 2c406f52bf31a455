/*
 * Shows the forum settings screen for one module. It keeps the signature setting separate per
 * module by adding the module id to that preference's key. The theme is applied again on resume
 * and on configuration changes.
 */
package app.forum;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.ads.ActivityHelper;
import com.wellaren.context.ApplicationContext;
import com.forza.sasol.R;

import util.ErrorLogger;
import settings.BasePreferenceFragment;

public class ForumSettingsFragment extends BasePreferenceFragment {
    private ApplicationContext app;
    private long moduleId;
    private EditTextPreference signaturePreference;

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityHelper.applyTheme(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // app and moduleId are set before super.onCreate runs.
        this.app = (ApplicationContext) getActivity().getApplicationContext();
        try {
            Bundle args = getArguments();
            // Without arguments, the module id stays 0. Arguments that lack the id finish the host
            // activity, and the setup below still runs.
            if (args != null) {
                if (args.containsKey("ARG_MODULE_ID")) {
                    this.moduleId = args.getLong("ARG_MODULE_ID");
                } else {
                    getActivity().finish();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.forum_settings);
        // The signature is stored per forum module
        this.signaturePreference = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
        // For module 7 the key becomes FORUM_SETTINGS_SIGNATURE_7. This must come after
        // addPreferencesFromResource, because findPreference only sees the inflated preferences.
        this.signaturePreference.setKey("FORUM_SETTINGS_SIGNATURE_" + this.moduleId);
        // The text is then reloaded from the new key, or set to null when that module has no
        // stored signature.
        this.signaturePreference.setText(getPreferenceManager().getSharedPreferences().getString(this.signaturePreference.getKey(), null));
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, as in onConfigurationChanged.
        ActivityHelper.applyTheme(getActivity());
        super.onResume();
        setMenuVisibility(true);
    }
}
