package com.example.vistaplayer;

public final class BuildConfig {
    public static final String API_URL = "https://api.backend.example";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.vistaplayer";
    public static final String BUILD_TYPE = "release";
    public static final String SOCKET_URL = "https://ws.backend.example";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "2.2";
}
