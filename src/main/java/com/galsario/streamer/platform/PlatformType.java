package com.galsario.streamer.platform;

/**
 * Where a device provider gets its access to the device from.
 */
public enum PlatformType {
    UNKNOWN,
    NOT_SUPPORT,
    /** MediaProjection, from Android 5.0 */
    LOLLIPOP,
    KNOX,
    ZEBRA,
    /** the privileged companion, PlatformApp */
    PLATFORM_SERVICE
}
