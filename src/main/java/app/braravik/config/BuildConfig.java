package app.braravik.config;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.example.remote.braravik2";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "";
  public final static int VERSION_CODE = 427;
  public final static String VERSION_NAME = "55.4";
}
