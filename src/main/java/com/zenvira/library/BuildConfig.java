package com.zenvira.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zenvira.library";
  public static final String BUILD_TYPE = "releaseUpload";
  public static final String FLAVOR = "google";
}
