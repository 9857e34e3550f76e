package com.galsario.streamer.service;

public final class BuildConfig {
  public static final boolean IS_DEBUG = false;
  public static final String APPLICATION_ID = "com.galsario.streamer.service";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.galsario.streamer.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
