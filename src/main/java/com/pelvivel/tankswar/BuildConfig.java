package com.pelvivel.tankswar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pelvivel.tankswar";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.60.0";
  public static final int VERSION_CODE = 2022001191;
}
