package com.galsario.streamer.service;

/**
 * Session lifecycle and peer callbacks; isAllowed is the only one that returns a decision.
 */
public interface SessionListener {

    void onReset();

    void onStart();
    void onDisconnected();

    void onSessionInfo(ConnectionParams peerInfo);
    void onPeerInfo(String clientVersion, String os);
    void onMessage(String message);

    boolean isAllowed(int sessionType);
    void onTimeout(long millis);
    void onEnabledChanged(boolean enabled);

    void onRefresh();
    void onStop();
}
