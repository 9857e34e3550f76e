/*
 * Reacts to the boot-completed broadcast by launching StreamerService with an ACTION_RUN intent,
 * but only when the app preferences report the device as supported.
 */
package com.galsario.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galsario.streamer.preference.StreamerPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Starts the streamer service once the device has booted, if the preferences allow it.
 */
public class BootCompleteBroadcastReceiver extends BroadcastReceiver
{

    private static final Logger log = LoggerFactory.getLogger("ST-Streamer");

    @Override
    public void onReceive(final Context context, Intent intent) {
        StreamerPreferences preferences = ((StreamerApp)context.getApplicationContext()).getPreferences();
        // The action is compared case-insensitively, and the support check is made only after it
        // matches; any other broadcast delivered here does nothing.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
                && preferences.isSupported())
        {
            log.info("ACTION_BOOT_COMPLETED Auto start streamer service");

            Intent startIntent = new Intent(Intent.ACTION_RUN, null,
                    context, StreamerService.class);

            // From API 26 (O) a background start must go through startForegroundService; older
            // releases use plain startService with the same intent.
            if (Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
                context.startForegroundService(startIntent);
            } else {
                context.startService(startIntent);
            }
        }
    }
}
