package com.fenrovia.engine;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.fenrovia.engine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final String CLOUD_URL = "https://cloud.indoor-maps.example";
  public static final int FIRST_WAITING_TIME = 2500;
  public static final int MIN_POWER_LEVEL_1 = -100;
  public static final int MIN_POWER_LEVEL_FOR_GPS = -98;
  public static final float PLAZA_TRACE_BOUND_ANGLE = 0.5f;
  public static final int STRONG_POWER_LEVEL_FOR_BEACON = -70;
  public static final float TRACE_BOUND_ANGLE = 45.0f;
  public static final String TYPE = "ipsmap";
}
