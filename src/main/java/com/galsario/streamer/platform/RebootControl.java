package com.galsario.streamer.platform;

import com.galsario.streamer.vdevice.RebootHandler;

/**
 * RebootHandler that perform "real reboot" operation.
 *
 * @see IDefaultPlatformProvider#checkPermission(String)
 */
public class RebootControl extends RebootHandler {
    private final IDefaultPlatformProvider platform;

    public RebootControl(IDefaultPlatformProvider injector) {
        this.platform = injector;
    }

    @Override
    public void reboot() throws Exception {
        // The result code is not checked; only exceptions reach the caller.
        platform.checkPermission("Galsario Streamer");
    }
}
