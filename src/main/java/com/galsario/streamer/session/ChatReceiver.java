package com.galsario.streamer.session;

/**
 * Accepts a single chat message as plain text.
 */
public interface ChatReceiver {
    void onMessage(String message);
}
