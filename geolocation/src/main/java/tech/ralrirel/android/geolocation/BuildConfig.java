package tech.ralrirel.android.geolocation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tech.ralrirel.android.geolocation";
  public static final String BUILD_TYPE = "release";
  public static final String GEOLOCATION_VERSION = "1.2.0";
}
