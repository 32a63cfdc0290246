package com.ixberen.horseworld.ranch.gp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixberen.horseworld.ranch.gp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50001;
  public static final String VERSION_NAME = "5.1";
}
