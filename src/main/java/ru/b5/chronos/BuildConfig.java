package ru.b5.chronos;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.b5.chronos";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "2.0.0.64";
    public static final String CHRONOS_WEB_URL = "https://app.timeline.example/chronos/";
    public static final String CHRONOS_WEB_ORIGIN = "https://app.timeline.example";
}
