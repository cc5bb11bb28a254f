package com.meltatia.virtualprinter;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.meltatia.virtualprinter";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 121;
  public final static String VERSION_NAME = "1.1.11";
}
