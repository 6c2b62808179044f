package com.daldelix.blebbcar2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldelix.blebbcar2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.20.09.27.2";
  public static final int VERSION_CODE = 202009272;
}
