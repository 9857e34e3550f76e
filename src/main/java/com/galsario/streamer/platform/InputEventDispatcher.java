package com.galsario.streamer.platform;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.knox.IKnoxProvider;
import com.galsario.streamer.vdevice.EventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputEventDispatcher extends EventSink {
    private final Logger    logger = LoggerFactory.getLogger("ST-Streamer");

    private final IKnoxProvider host;

    public InputEventDispatcher(IKnoxProvider host, boolean absolute) {
        this.host = host;
    }

    @Override
    protected void sendMotion(MotionEvent event) {
        // Failures are logged, not rethrown, so a single bad event does not stop the input stream.
        try {
            host.dispatchTouchEvent(event, false);
        } catch (Exception e) {
            logger.error("Unable to dispatch motion event\n", e);
        }
        // Recycled whether or not dispatch succeeded. The event must not be used after this method
        // returns.
        event.recycle();
    }

    @Override
    protected void sendKey(KeyEvent event) {
        try {
            host.dispatchKeyEvent(event, false);
        } catch (Exception e) {
            logger.error("Unable to dispatch key event\n", e);
        }
    }

    @Override
    protected void dispatchMotion(MotionEvent event) {
        // Takes the same path as sendMotion, including recycling the event afterwards.
        try {
            host.dispatchTouchEvent(event, false);
        } catch (Exception e) {
            logger.error("Unable to dispatch touch event\n", e);
        }
        event.recycle();
    }
}
