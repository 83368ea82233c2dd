package com.evvirio.neckmassager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvirio.smartmassor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smartMassor";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.5.3";
  public static final String[] BLUE_PREFIX_FROM = new String[] {"APEX", "M6", "M5Pro-BLE", "Carelife", "M3"};
  public static final String[] BLUE_PREFIX_TO = new String[] {"Carelife", "M6", "M5Pro-BLE", "Carelife", "M3"};
  public static final String[] STUDENT_MODE_PREFIX = new String[] {"M6"};
}
