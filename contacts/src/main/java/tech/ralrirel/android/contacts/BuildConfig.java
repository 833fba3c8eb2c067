package tech.ralrirel.android.contacts;

/**
 * Build-time constants for Contacts plugin package: <code>tech.ralrirel.android.contacts</code>
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tech.ralrirel.android.contacts";
  public static final String BUILD_TYPE = "release";
  public static final String CONTACTS_VERSION = "1.0.0";
}
