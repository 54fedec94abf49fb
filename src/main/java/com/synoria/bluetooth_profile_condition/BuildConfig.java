package com.synoria.bluetooth_profile_condition;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synoria.bluetooth_profile_condition";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "purchase";
  public static final int VERSION_CODE = 4111;
  public static final String VERSION_NAME = "4.1.1";
}
