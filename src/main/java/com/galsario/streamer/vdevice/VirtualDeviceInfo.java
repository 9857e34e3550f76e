package com.galsario.streamer.vdevice;

public class VirtualDeviceInfo {

    /**
     * The base implementation has no name, so callers must handle null.
     */
    public String getName() {
        return null;
    }

}
