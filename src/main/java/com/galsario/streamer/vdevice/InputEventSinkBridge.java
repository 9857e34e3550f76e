/*
 * Each private method is a callback for native code and passes its arguments unchanged to the
 * matching InputDispatcher method. The callbacks cover display setup, touch, key and relative
 * motion. Loading the class runs nativeClassInitialize, before any instance exists.
 */
package com.galsario.streamer.vdevice;

import androidx.annotation.Keep;

/**
 * Receives input events from native code and forwards them to an {@link InputDispatcher}.
 */
public class InputEventSinkBridge {

    public InputEventSinkBridge(InputDispatcher eventSink) {
        this.eventSink = eventSink;
    }

    @Keep
    private void configure(int screenWidth, int screenHeight, int rotationValue, int offsetX, int offsetY) {
        eventSink.setDisplayConfig(screenWidth, screenHeight, rotationValue, offsetX, offsetY);
    }

    @Keep
    private void sendAbs(int eventCode, int id, long timestamp, int x, int y, int pressure) {
        eventSink.injectTouch(eventCode, id, timestamp, x, y, pressure);
    }

    @Keep
    private void sendKey(int pressed, int keyCode, long timestamp, int unused) {
        eventSink.injectKey(pressed, keyCode, timestamp, unused);
    }

    @Keep
    private void sendRel(int relCode, int id, long timestamp, int dx, int dy) {
        eventSink.injectRelative(relCode, id, timestamp, dx, dy);
    }

    private final InputDispatcher eventSink;

    /**
     * Numeric event, button and scroll codes visible within this package.
     */
    static final int TYPE_KEY = 1;
    static final int TYPE_REL = 2;
    static final int TYPE_ABS = 3;
    static final int TYPE_SYN = 4;
    static final int BUTTON_NONE     = 0x00;
    static final int BUTTON_LEFT     = 0x01;
    static final int BUTTON_RIGHT    = 0x02;
    static final int BUTTON_MIDDLE   = 0x03;
    static final int BUTTON_SIDE     = 0x04;
    static final int BUTTON_EXTRA    = 0x05;
    static final int SCROLL_NONE            = 0x00;
    static final int SCROLL_VERTICAL        = 0x01;
    static final int SCROLL_HORIZONTAL      = 0x02;

    static {
        nativeClassInitialize();
    }

    private static native void nativeClassInitialize();
}
