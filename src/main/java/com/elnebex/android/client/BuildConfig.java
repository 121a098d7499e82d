package com.elnebex.android.client;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.elnebex.android.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elnebex";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "2.1.5";
}
