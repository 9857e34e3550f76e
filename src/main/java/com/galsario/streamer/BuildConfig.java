package com.galsario.streamer;

public final class BuildConfig {
  /** Whether it is a debug build. */
  public static final boolean IS_DEBUG = false;
  public static final String API_URL = "https://api.streamer.example";
  public static final String API_URL_QA = "https://qa.streamer.example";
  public static final String VERSION_NAME = "1.5.93";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armWavelink";
  public static final String ABI_NAME = "arm";
  public static final String BRAND_NAME = "wavelink";

  public static final String PRODUCT_ID = "WAVELINK";
  public static final String ADDON_KNOX_PACKAGE = "com.galsario.streamer.addon.knox";
  public static final String ADDON_KNOX_LEGACY_PACKAGE = "com.galsario.streamer.addon.knox.legacy";
  public static final boolean ENABLE_LEGACY = false;
  public static final boolean ENABLE_NOTIFY = true;
  public static final boolean ENABLE_DEV_MENU = false;
  public static final boolean ENABLE_SECURE = true;

  public static final boolean ENABLE_CHAT = false;
  public static final boolean ENABLE_ANALYTICS = true;
  public static final long MAX_IDLE_TIMEOUT = Long.MAX_VALUE;
  public static final boolean ENABLE_KIOSK = false;
  public static final boolean ENABLE_FILE_TRANSFER = true;
  public static final boolean ENABLE_CLIPBOARD = true;
  public static final boolean ENABLE_ROOT_CHECK = true;

  public static final boolean ENABLE_INPUT = true;
  public static final boolean ENABLE_AUDIO = true;
  public static final boolean ENABLE_VIDEO = true;

  public static final boolean ENABLE_ENTERPRISE = true;
  public static final boolean ENABLE_DEBUG_LOG = false;
  public static final boolean ENABLE_TRACKING = false;
  public static final boolean ENABLE_RELAY = true;

  public static final String OPTIONAL_ID = "";
  public static final String SECONDARY_ID = "";
  public static final String OPTIONAL_TOKEN = "";

  public static final String CONFIG_FILE_NAME = "galsario.streamer.json";
  public static final String CONFIG_SEARCH_PATHS = "/enterprise/usr/persist:/persist:/sdcard";
  public static final String PACKAGE_NAME = "com.galsario.streamer.wavelink";
  public static final String ENCODED_KEY = "UF1QLYFRJJpQWATh6I7NZnirxpZQI1YG01UvUdstKeQ=";
  public static final int VERSION_CODE = 83976;
  public static final com.galsario.streamer.StreamerApp.StoreChannel DEFAULT_APP_MODE = com.galsario.streamer.StreamerApp.StoreChannel.UNDEFINED;

  // Read by name through reflection in StreamerConfigLoader
  public static final String o = null;
  public static final String EMPTY_STRINGS_PLACEHOLDER = "";
  public static final String[] EMPTY_STRINGS = new String[] {
  };
}
