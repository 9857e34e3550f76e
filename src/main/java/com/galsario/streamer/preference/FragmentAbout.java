/*
 * Shows the About screen and turns rapid taps on the version entry into unlocking experimental and
 * development settings, which are stored through StreamerPreferences. A tap counts only if it
 * follows the previous one within the jump-tap timeout; a slower tap restarts the count at 1. From
 * the third quick tap a countdown toast appears, the sixth enables experimental mode and the
 * twentieth enables development mode.
 */
package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.preference.Preference;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentAbout extends androidx.preference.PreferenceFragmentCompat {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");
    private StreamerPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences come from the application object, so the fragment must be attached and its
        // application must be StreamerApp.
        preferences = ((StreamerApp) getActivity().getApplication()).getPreferences();

        try {
            // This runs after super.onCreate, which has already inflated the screen through
            // onCreatePreferences. If the version entry is missing, the call on it throws and is
            // caught below, leaving the screen without the tap handler.
            Preference version = getPreferenceScreen().findPreference(getString(R.string.pref_preference_version));
            // Two fixed values fill the placeholders of the version summary format.
            version.setSummary(
                                          String.format(
                                                  getResources().getString(R.string.about_version_summary), "1.5.93", Integer.valueOf(83976)
                                          )
                                  );
            version.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        // The tap state belongs to this listener, so it starts at zero for each
                        // new fragment instance.
                        private int   tapCount;
                        private long  lastTapTime;
                        private Toast toast;

                        public boolean onPreferenceClick(Preference preference) {
                            long currentTime = System.currentTimeMillis();
                            // lastTapTime starts at 0, so the first tap always takes the else
                            // branch and sets the count to 1.
                            if (currentTime - lastTapTime < ViewConfiguration.getJumpTapTimeout()) {
                                tapCount++;
                                // The previous toast is cancelled so that a fast series shows only
                                // the latest message.
                                if (toast != null) {
                                    toast.cancel();
                                }
                                // Once a mode is already on, each quick tap shows its toast again
                                // and sets the flag again, whatever the count.
                                if (tapCount >= 20 || preferences.isDevelopment()) { // 20 for development
                                    toast = Toast.makeText(
                                            getActivity(),
                                            getResources().getString(R.string.about_toast_development_on),
                                            Toast.LENGTH_SHORT
                                    );
                                    toast.show();
                                    preferences.setDevelopment(true);
                                } else if (tapCount >= 6 || preferences.isExperimental()) {
                                    toast = Toast.makeText(
                                            getActivity(),
                                            getResources().getString(R.string.about_toast_experimental_on),
                                            Toast.LENGTH_SHORT
                                    );
                                    toast.show();
                                    preferences.setExperimental(true);
                                } else if (tapCount >= 3) {
                                    // Example: on the fourth quick tap the string receives 6 - 4 =
                                    // 2 remaining taps.
                                    toast = Toast.makeText(
                                            getActivity(),
                                            getResources().getString(R.string.about_toast_experimental, 6 - tapCount),
                                            Toast.LENGTH_SHORT
                                    );
                                    toast.show();
                                }
                            } else {
                                tapCount = 1;
                            }
                            // The clock is read again after the toast, so the next interval is
                            // measured from the end of this handler.
                            lastTapTime = System.currentTimeMillis();
                            return true;
                        }
                    }
                          );
        } catch (Exception e) {
            // A failure while wiring the version entry is only printed; the action bar title below
            // is still set.
            e.printStackTrace();
        }
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_header_about);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preference_about, rootKey);
    }
}
