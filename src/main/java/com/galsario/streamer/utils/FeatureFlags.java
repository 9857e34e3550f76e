package com.galsario.streamer.utils;

/**
 * Features of this build: it starts in hosted mode, and the login screen keeps its link between
 * hosted and on-premises sign-in.
 */
public final class FeatureFlags {
    private static final boolean CENTER_MODE_DEFAULT = false;
    private static final boolean CENTER_MODE_ONLY = false;

    private FeatureFlags() {
    }

    /** Whether on-premises sign-in is the only one, so its screen offers no way back. */
    public static boolean isReady() {
        return CENTER_MODE_ONLY;
    }

    /** Whether a new install starts in on-premises (center) mode. */
    public static boolean isCapable() {
        return CENTER_MODE_DEFAULT;
    }
}
