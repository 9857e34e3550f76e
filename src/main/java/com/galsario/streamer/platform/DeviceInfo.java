package com.galsario.streamer.platform;

import android.content.Intent;

/**
 * What a device provider can do now: its state, the capabilities it offers, and the add-on
 * package or configuration activity it needs.
 */
public class DeviceInfo {

    public enum DeviceState {
        READY, NOT_READY, UNKNOWN
    }

    public final DeviceProvider.ProviderConfig config;
    public DeviceState state = DeviceState.UNKNOWN;
    public boolean supportsAudio;
    public boolean supportsVideo;
    public boolean supportsInput;
    public boolean supportsSystem;
    public boolean supportsInventory;
    /** The installed add-on package, or null when none is installed. */
    public String targetPackage;
    /** The activity that configures the add-on, or null. */
    public Intent launchIntent;

    public DeviceInfo(DeviceProvider.ProviderConfig config) {
        this.config = config;
    }

    public boolean isReady() {
        return state == DeviceState.READY;
    }

    public boolean isNotReady() {
        return state == DeviceState.NOT_READY;
    }

    public boolean hasTargetPackage() {
        return targetPackage != null;
    }
}
