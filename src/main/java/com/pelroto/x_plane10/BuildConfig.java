package com.pelroto.x_plane10;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelroto.x_plane10";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 512011;
  public static final String VERSION_NAME = "12.0.1";
}
