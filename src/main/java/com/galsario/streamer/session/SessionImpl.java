package com.galsario.streamer.session;

import androidx.annotation.Keep;

/**
 * Wraps a native session handle and forwards chat messages from native code to the Java handler.
 */
public class SessionImpl implements ChatReceiver {
    private MessageHandler handler;
    private long nativePtr;

    public SessionImpl(long ptr) {
        nativePtr = ptr;
    }

    static {
        nativeClassInitialize();
    }

    // Called from native code
    @Keep
    private void onChatMessage(String message) {
        // setHandler must run before native code delivers a message, otherwise handler is null and
        // this throws.
        handler.onMessage(this, message);
    }

    @Override
    public void onMessage(String message) {
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    private static native void nativeClassInitialize();
}
