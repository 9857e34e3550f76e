/*
 * Broadcast receiver base: subclasses name their action, may override the enabled state, and may
 * take a result callback.
 */
package com.galsario.streamer.service;

import android.content.BroadcastReceiver;

public abstract class ActionReceiver extends BroadcastReceiver {
    public boolean isEnabled() {
        return true;
    }

    public abstract String getAction();

    public void onResult(final boolean failed) {
    }
}
