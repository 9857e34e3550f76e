package com.galsario.streamer.vdevice;

/**
 * The default reboot does nothing. Exceptions thrown by overrides are logged by the key injector.
 */
public abstract class RebootHandler {
    public void reboot() throws Exception {}
}
