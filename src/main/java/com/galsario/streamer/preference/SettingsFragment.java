/*
 * Settings screen built from the portal settings XML resource. onCreate wires the entries: About
 * opens FragmentAbout with a back-stack entry, and the debug checkbox switches the logback root
 * logger between DEBUG and INFO. The trust-all checkbox is synced from settings. The dev-backend
 * checkbox is removed in center mode, and otherwise changes the backend, repoints the relay and
 * closes the activity. onStart shows or hides the experimental and development categories from
 * settings each time the screen starts.
 */
package com.galsario.streamer.preference;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends PreferenceFragmentCompat {
    private final Logger log = LoggerFactory.getLogger("ST-Streamer");
    private StreamerPreferences settings;

    /**
     * Despite the name, it changes visibility rather than the enabled state, and applies it
     * depth-first to the preference and every descendant in a group.
     */
    private void setEnabledRecursive(Preference preference, boolean enabled) {
        preference.setVisible(enabled);
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int ix = 0, size = group.getPreferenceCount(); ix < size; ix++) {
                setEnabledRecursive(group.getPreference(ix), enabled);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so the screen is inflated
        // before the findPreference lookups below.
        super.onCreate(savedInstanceState);

        settings = ((StreamerApp) getActivity().getApplication()).getPreferences();

        final PreferenceGroup rootGroup = getPreferenceScreen();

        Preference about = rootGroup.findPreference(getString(R.string.pref_preference_about));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentAbout fragment = new FragmentAbout();
                // The transaction is added to the back stack, so Back returns from About to this
                // list.
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.preference_content, fragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        });

        final CheckBoxPreference enableDebug = (CheckBoxPreference) rootGroup.findPreference(getString(R.string.pref_key_enable_debug));
        enableDebug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                log.info("KEY_ENABLE_DEBUG newValue:{}", newValue);
                // A checkbox delivers a Boolean, where true selects DEBUG and false selects INFO.
                // Returning true lets the checkbox store the new state. The cast below requires
                // logback to be the SLF4J binding.
                final Boolean level = (Boolean) newValue;
                final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                final ch.qos.logback.classic.Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
                root.setLevel(level ? Level.DEBUG : Level.INFO);
                return true;
            }
        });

        final CheckBoxPreference disableCert = (CheckBoxPreference) rootGroup.findPreference(getString(R.string.pref_key_debug_trust_all));
        // Only the displayed state is synced here from settings, on each creation.
        disableCert.setChecked(settings.isDebugTrustAll());

        // In center mode the dev-backend entry is removed from the experimental category, so it
        // never gets a listener.
        if (settings.isCenterMode()) {
            Preference category = rootGroup.findPreference(getString(R.string.pref_category_experimental));
            if (category != null) {
                ((PreferenceCategory) category).removePreference(rootGroup.findPreference(getString(R.string.pref_key_enable_dev_backend)));
            }
        } else {
            final CheckBoxPreference enableDev = (CheckBoxPreference) rootGroup.findPreference(getString(R.string.pref_key_enable_dev_backend));
            enableDev.setChecked(settings.isDevBackendEnabled());
            enableDev.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    log.info("KEY_ENABLE_DEV_BACKEND newValue:{}", newValue);
                    // The settings store the choice, then the relay's server URL is recomputed
                    // from getApiUrl, which reflects it. Returning false keeps the framework from
                    // persisting the value itself, and the activity closes instead of updating the
                    // checkbox.
                    settings.setEnableDevBackend((Boolean) newValue);
                    ((StreamerApp) getActivity().getApplication()).getRelayManager()
                            .setServerUrl(settings.getApiUrl());
                    getActivity().finish();
                    return false;
                }
            });
        }

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        // The support action bar may be absent, in which case no title is set.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_setting);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs inside super.onCreate, before the wiring in onCreate.
        setPreferencesFromResource(R.xml.preference_portal_settings, rootKey);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeated on every start, so flags changed elsewhere take effect when the user returns to
        // this screen.
        setEnabledRecursive(getPreferenceScreen().findPreference(getString(R.string.pref_category_experimental)), settings.isExperimental());
        setEnabledRecursive(getPreferenceScreen().findPreference(getString(R.string.pref_category_development)), settings.isDevelopment());
    }
}
