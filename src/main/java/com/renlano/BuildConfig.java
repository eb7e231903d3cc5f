package com.renlano;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renlano";
  public static final String BUILD_TYPE = "release";
  public static final String API_URL = "api.example";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "29.0.5";
}
