package com.bribevio.dummy2.th;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bribevio.dummy2.th";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "live.7.1.2";
  public static final int VERSION_CODE = 7;
}
