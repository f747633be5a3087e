package com.evdeto.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evdeto.app";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "1.1.0";
    public static final int VERSION_CODE = 2;

    /** API base URL. */
    public static final String API_BASE_URL = "https://service.example";
}
