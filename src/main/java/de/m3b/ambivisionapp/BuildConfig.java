package de.m3b.ambivisionapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.m3b.ambivisionapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2021.1.3";
  public static final int VERSION_CODE = 202301030;
}
