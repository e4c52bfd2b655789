package com.velnenor.sonymap;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "io.incubation.smartoffice";
  public static final String BUILD_TYPE = "labs";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "2.0.2";
}
