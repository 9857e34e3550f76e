package com.galsario.streamer.vdevice;

import androidx.annotation.k0;

/**
 * Supplies the mirror, input sink, device info, display info and reboot handler for one device.
 */
public interface VirtualDevice {
    @k0
    VirtualDeviceListener createMirror(int width, int height);

    @k0
    EventSink getEventSink();

    @k0
    DeviceInfo getDeviceInfo();

    @k0
    AudioSource getDisplayInfo();

    @k0
    RebootHandler getRebootHandler();
}
