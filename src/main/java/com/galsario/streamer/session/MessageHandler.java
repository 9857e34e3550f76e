package com.galsario.streamer.session;

/**
 * Receives a chat message together with the session it arrived on.
 */
public interface MessageHandler {
    void onMessage(ChatReceiver responder, String message);
}
