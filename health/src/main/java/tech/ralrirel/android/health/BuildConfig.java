package tech.ralrirel.android.health;

/**
 * Build-time constants for the health library artifact.
 */
public final class BuildConfig {
    /**
     * Whether this is a debug build.
     */
    public static final boolean DEBUG = false;

    /**
     * The Android library package name.
     */
    public static final String LIBRARY_PACKAGE_NAME = "tech.ralrirel.android.health";

    /**
     * The build type used when this library was packaged.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The health library version.
     */
    public static final String HEALTH_VERSION = "1.1.0";
}
