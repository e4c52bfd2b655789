package io.incubation.smartoffice;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "io.incubation.smartoffice";
  public static final String BUILD_TYPE = "labs";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "2.0.12";
  public static final String COMMIT_INFO = "cee784b 2017-02-15";
}
