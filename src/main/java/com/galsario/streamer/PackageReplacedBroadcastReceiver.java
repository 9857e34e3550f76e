/*
 * Restarts StreamerService with an ACTION_RUN intent after this app's package has been replaced,
 * provided the preferences report the device as supported.
 */
package com.galsario.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galsario.streamer.preference.StreamerPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This receiver will be notified when:
 * MY_PACKAGE_REPLACED - app upgraded
 */
public class PackageReplacedBroadcastReceiver extends BroadcastReceiver
{
    private static final Logger log = LoggerFactory.getLogger("ST-Streamer");

    @Override
    public void onReceive(final Context context, Intent intent) {
        StreamerPreferences preferences = ((StreamerApp)context.getApplicationContext()).getPreferences();
        // The action is compared case-insensitively, and the support check runs only after it
        // matches; any other broadcast delivered here does nothing.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)
                && preferences.isSupported())
        {
            log.info("ACTION_MY_PACKAGE_REPLACED Auto start streamer service");

            Intent startIntent = new Intent(Intent.ACTION_RUN, null,
                    context, StreamerService.class);

            // From API 26 a background start must use startForegroundService; earlier releases use
            // startService with the same intent.
            if (Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
                context.startForegroundService(startIntent);
            } else {
                context.startService(startIntent);
            }
        }
    }
}
