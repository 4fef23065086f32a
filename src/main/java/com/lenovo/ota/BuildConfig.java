package com.lenovo.ota;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lenovo.ota";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 999000002;
  public static final String VERSION_NAME = "V9.2.27.230506";
}
