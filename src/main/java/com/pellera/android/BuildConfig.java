package com.pellera.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pellera.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 310005;
  public static final String VERSION_NAME = "3.10.5";
}
