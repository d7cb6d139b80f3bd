package com.selnedor.bubbles;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selnedor.bubbleshootix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bubbleshootix";
  public static final int VERSION_CODE = 20261;
  public static final String VERSION_NAME = "2.6.4";
}
