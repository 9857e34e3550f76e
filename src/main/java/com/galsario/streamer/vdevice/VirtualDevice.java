package com.galsario.streamer.vdevice;

import androidx.annotation.Nullable;

/**
 * Supplies the mirror, input sink, device info, display info and reboot handler for one device.
 */
public interface VirtualDevice {
    @Nullable
    VirtualDeviceListener createMirror(int width, int height);

    @Nullable
    EventSink getEventSink();

    @Nullable
    VirtualDeviceInfo getDeviceInfo();

    @Nullable
    AudioSource getDisplayInfo();

    @Nullable
    RebootHandler getRebootHandler();
}
