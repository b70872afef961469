package com.zalvovan.nanarise;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalvovan.nanarise";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65104001;
  public static final String VERSION_NAME = "1.4.1";
}
