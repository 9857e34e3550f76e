/*
 * Manages wake locks: a short timed lock that turns the screen on, and a session lock held until
 * it is released. The session lock's level depends on SettingsAccess.isSecure. acquireSessionLock
 * does nothing while a lock is held, and releaseSessionLock drops it so it can be taken again.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenWakeHelper {
    private final Logger LOG = LoggerFactory.getLogger("ST-Streamer");
    private final PowerManager powerManager;
    private final SettingsAccess sessionState;

    // Use WakeLock to wake up the screen or avoid CPU/screen off
    private WakeLock wakeLock;

    public ScreenWakeHelper(Context context,
                            SettingsAccess sessionState) {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.sessionState = sessionState;
    }

    public void wakeScreen() {
        LOG.info("Try waking the screen up");

        @SuppressWarnings("deprecation")
        WakeLock lock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
                "ST:AUTH");
        // The lock releases itself after 6000 ms, so no reference to it is kept.
        lock.acquire(6000L);
    }

    public void acquireSessionLock() {
        if (wakeLock != null) {
            // already acquired
            return;
        }
        final int lockLevel;
        // Secure sessions keep the screen on, dimmed; other sessions keep only the CPU running.
        if (sessionState.isSecure()) {
            LOG.info("Try avoid screen off");
            lockLevel = PowerManager.SCREEN_DIM_WAKE_LOCK;
        } else {
            LOG.info("Try avoid cpu off only");
            lockLevel = PowerManager.PARTIAL_WAKE_LOCK;
        }
        wakeLock = powerManager.newWakeLock(lockLevel, "ST:SESSION");
        // Acquired without a timeout, so it holds until releaseSessionLock is called.
        wakeLock.acquire();
    }

    public void releaseSessionLock() {
        if (wakeLock != null) {
            LOG.info("Release the screen/cpu lock");
            wakeLock.release();
            wakeLock = null;
        }
    }
}
