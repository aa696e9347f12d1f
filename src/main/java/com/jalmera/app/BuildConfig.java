package com.jalmera.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalmera.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.33.0";
  public static final int VERSION_CODE = 2401;
  public static final boolean DEBUG_WEBVIEW = false;
  public static final boolean FAKE_PEN = false;
  public static final boolean SELF_UPDATE_ENABLED = true;
}
