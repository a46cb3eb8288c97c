package com.valvano.wallpaper;

/**
 * Auto-generated BuildConfig class.
 * Contains build configuration values.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valvano.wallpaper";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.1";
    public static final String CONFIG_URL = "https://wallpaper-config.example/wallpaper-server/main/server.json";
}
