package com.melnetro.qbeta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnetro.qbeta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 240;
  public static final String VERSION_NAME = "2.0.05.21.2025";
}
