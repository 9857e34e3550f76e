package com.galsario.streamer.internal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String INTERNAL_PACKAGE="com.galsario.streamer.internal";
    public static final String BUILD_TYPE="release";

}
