package com.wellelio.nut.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.wellelio.nut.api";
  public static final String BUILD_TYPE = "release";
  public static final boolean ISDEBUG = true;
}
