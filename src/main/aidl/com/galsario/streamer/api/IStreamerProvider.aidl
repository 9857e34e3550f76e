package com.galsario.streamer.api;

/** The streamer API that management apps bind to with com.galsario.streamer.api.BIND. */
interface IStreamerProvider {
    String getVersion();
    boolean checkPermission(String password, int ttl);
    boolean isInstalled(String rmmCode);
    boolean isRunning(String optionJson);
    boolean isConnected(String key);
    boolean isLocked(String deployCode);
    boolean setConfig(String apiAddress, String relayAddress);
}
