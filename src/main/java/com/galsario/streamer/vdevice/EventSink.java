package com.galsario.streamer.vdevice;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Base methods recycle motion events, so a sink that ignores them still releases them. Key events
 * are dropped.
 */
public abstract class EventSink {
    public static final int ACTION_PRESS = 0;
    public static final int ACTION_RELEASE = 1;

    protected void sendMotion(MotionEvent event) {
        event.recycle();
    }

    protected void dispatchMotion(MotionEvent event) {
        event.recycle();
    }

    protected void sendKey(KeyEvent event) {
    }
}
