/*
 * Lets any Context launch an activity that finishes itself at once, in a fresh task kept out of
 * recents and shown without animation. It is started either directly or by sending a PendingIntent
 * that wraps the same intent.
 */
package com.galsario.streamer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Activity that finishes as soon as it is created.
 * useFrameIntent(false) - start it directly with startActivity
 * useFrameIntent(true)  - start it by sending a PendingIntent
 */
public class ExitActivity extends AppCompatActivity
{
    private final static Logger log = LoggerFactory.getLogger("ST-Streamer");

    public static void exitApp(Context context, boolean useFrameIntent)
    {
        log.trace("");

        Intent intent = new Intent(context, ExitActivity.class);
        // NEW_TASK lets a non-activity Context start it, and CLEAR_TASK together with it clears
        // any existing task for this activity before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!useFrameIntent) {
            context.startActivity(intent);
        } else {
            // Request code 0 and no flags; if sending fails with CanceledException, the trace is
            // printed and the activity is not started.
            PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, 0);
            try {
                restartIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log.trace("");

        // Finishing inside onCreate means no layout is ever set; onDestroy then runs and only
        // logs.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        log.trace("");
    }
}
