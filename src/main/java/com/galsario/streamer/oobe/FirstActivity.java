/*
 * Shows a splash logo, then hands off to the main screen. onStart schedules logoRunnable after a
 * 1600 ms delay and records the display's real size. The runnable starts the scale animation on
 * the logo, and the animation listener's end callback calls proceedToApp. proceedToApp records the
 * launch, starts the preferred or default home activity and finishes this one. onStop cancels the
 * pending runnable, so if the activity stops within 1600 ms, the animation only starts after a
 * later onStart.
 */
package com.galsario.streamer.oobe;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.ui.DefaultUiProvider;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    private static final boolean DEBUG = false;
    private static final boolean TRACE = false;

    private StreamerPreferences preferences;
    /**
     * Created with the activity on the main thread and bound to its looper, so logoRunnable runs
     * on the UI thread where views may be touched.
     */
    private final Handler handler = new Handler();

    private Animation logoAnimation;

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Reached only when the whole scale animation has played, so the logo is seen before
            // the app moves on.
            proceedToApp();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Runnable logoRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                findViewById(R.id.first_logo).startAnimation(logoAnimation);
            } catch (Exception e) {
                // If the logo view is missing or the animation cannot start, the end callback
                // would never fire, so the app moves on right away instead.
                LOG.warn("Can not start animation, jump directly", e);
                proceedToApp();
            }
        }
    };

    /**
     * Hides the logo, records the launch, then opens the next screen. finish() runs even when
     * starting that screen throws, so the splash is never left on top.
     */
    private void proceedToApp() {
        try {
            findViewById(R.id.first_logo).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (System.currentTimeMillis() > Long.MAX_VALUE) {
            // Expired warning dialog
            new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.expired_warn_title)
            .setMessage(R.string.expired_warn_content)
            .setNegativeButton(R.string.expired_warn_button_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FirstActivity.this.finish();
                }
            })
            .create()
            .show();
            return;
        }

        preferences.recordLaunch();

        try {
            // The preferred activity wins; a null result falls back to the default activity.
            Class<?> activityClass = DefaultUiProvider.getInstance().getPreferredActivity();
            if (activityClass == null) {
                activityClass = DefaultUiProvider.getInstance().getDefaultActivity();
            }
            final Intent home = new Intent(this, activityClass);
            // If the target is already in the task, the activities above it are closed and it is
            // brought forward rather than stacked again.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(home);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        preferences = ((StreamerApp) getApplication()).getPreferences();
        // Loaded once per creation and reused on every onStart; the listener links its end to
        // proceedToApp.
        logoAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_scale);
        logoAnimation.setAnimationListener(animationListener);
    }

    @TargetApi(17)
    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(logoRunnable, 1600);

        // Report the real screen size, long side first.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Point size = new Point();
        // getRealSize counts the area used by system bars, and it needs API level 17, hence
        // @TargetApi(17). A portrait 1080x1920 screen gives w=1920 and h=1080, the same as
        // landscape.
        display.getRealSize(size);
        int w = Math.max(size.x, size.y);
        int h = Math.min(size.x, size.y);

        preferences.setResolution(w, h);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the pending logo start, so nothing runs while the activity is stopped.
        handler.removeCallbacks(logoRunnable);
    }
}
