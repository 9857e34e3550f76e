package com.galsario.streamer.ui;

import androidx.fragment.app.Fragment;

import com.galsario.streamer.MainActivity;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.oobe.FirstOOBEActivity;
import com.galsario.streamer.preference.FragmentGeneral;

/**
 * Which screens the app shows: first-run setup on a new install, else the portal where the user
 * signs in, and the main status screen after it.
 */
public class DefaultUiProvider {
    private static final DefaultUiProvider INSTANCE = new DefaultUiProvider();

    public static DefaultUiProvider getInstance() {
        return INSTANCE;
    }

    /** The first-run setup while it has not been done, the main screen while signed in, else null. */
    public Class<?> getPreferredActivity() {
        StreamerApp app = StreamerApp.getInstance();
        if (app.getPreferences().isFirstRun()) {
            return FirstOOBEActivity.class;
        }
        return app.getAgentAuthManager().isLogged() ? MainActivity.class : null;
    }

    public Class<?> getDefaultActivity() {
        return PortalActivity.class;
    }

    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    public Fragment createPreferenceFragment() {
        return new FragmentGeneral();
    }
}
