package com.veltadex.moocmate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.veltadex.moocmate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "QDHome";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "1.2.5";
}
