package com.evvotec.vistaplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvotec.vistaplayer";
  public static final String BUILD_TYPE = "release";
  public static final String API_URL = "${api.url}";
  public static final String SOCKET_URL = "${socket.url}";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "0.0.19 (26/03/2026 12:35)";
}
