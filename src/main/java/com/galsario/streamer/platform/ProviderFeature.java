package com.galsario.streamer.platform;

/**
 * Named feature constants only; no behavior is attached here.
 */
public enum ProviderFeature {
    USE_MEDIA_PROJECTION,

    USE_SYSTEM_OVERLAY,

    USE_WRITE_STORAGE
}
