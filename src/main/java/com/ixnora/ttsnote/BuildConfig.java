package com.ixnora.ttsnote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixnora.ttsnote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TtsNote";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.9.0.2";
}
