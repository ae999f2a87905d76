package com.pelronor.yjsb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelronor.yjsb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mdlife";
  public static final int VERSION_CODE = 10104;
  public static final String VERSION_NAME = "1.1.4";
  public static final Integer APP_TYPE = 0;
}
