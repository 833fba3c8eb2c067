package tech.ralrirel.android.speech;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "tech.ralrirel.android.speech";
    public static final boolean DEBUG = false;

    public static final String SPEECH_VERSION = "1.2.0";

    public static final String BUILD_TYPE = "release";
}
