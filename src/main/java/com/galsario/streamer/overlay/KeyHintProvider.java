package com.galsario.streamer.overlay;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

/**
 * getContext returns the context the hint views are built with.
 */
public interface KeyHintProvider {

    Context getContext();

    // create KeyHint from KeyEvent
    // return null to reject this keyEvent
    View createHintView(KeyEvent event);

}
