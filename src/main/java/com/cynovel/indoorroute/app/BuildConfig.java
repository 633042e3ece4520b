package com.cynovel.indoorroute.app;

import com.cynovel.indoorroute.ClassProvider;
import com.cynovel.indoorroute.ClassProviderRs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.indoorroute.redsquare";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "RedSquare";
  public static final int VERSION_CODE = 117040;
  public static final String VERSION_NAME = "1.17.40";
  // Fields from build type: release
  public static final long BUILD_TIME = 0L;
  public static final int BUILD_NUMBER = 0;
  public static final String PREF_API_SCHEMA = "https://";
  public static final int PREF_CONFIG_UPDATE_TIME = 0;
  public static final Class<? extends ClassProvider> CLASS_PROVIDER = ClassProviderRs.class;
  public static final int PREF_COLLECT_POINTS_FOR_MY_POSITION_TIMEOUT = 30000;
  public static final boolean FEATURE_AUDIO_GUIDE_ENABLED = false;
  public static final String PREF_SERVER_IP = "app.indoor-guide.example";
  public static final boolean PREF_FIXED_Z = false;
  public static final String PREF_OBJECT_ID = "RedSquare";
  public static final String PREF_GROUP_ID = "RedSquare";
}
