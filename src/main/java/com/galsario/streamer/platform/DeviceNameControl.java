package com.galsario.streamer.platform;

import com.galsario.streamer.addon.remote.IRemoteInput;
import com.galsario.streamer.vdevice.RebootHandler;

/**
 * RebootHandler backed by the addon.
 *
 * @see IRemoteInput#reboot(String)
 */
public class DeviceNameControl extends RebootHandler {
    private final IRemoteInput injector;

    public DeviceNameControl(IRemoteInput injector) {
        this.injector = injector;
    }

    @Override
    public void reboot() throws Exception {
        // Reboot is delegated to the addon, and a RemoteException reaches the caller.
        injector.reboot("Galsario Streamer");
    }
}
