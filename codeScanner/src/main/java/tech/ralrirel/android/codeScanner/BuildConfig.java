package tech.ralrirel.android.codeScanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "tech.ralrirel.android.codeScanner";

  public static final String BUILD_TYPE = "release";

  public static final String CODE_SCANNER_VERSION = "1.1.0";
}
