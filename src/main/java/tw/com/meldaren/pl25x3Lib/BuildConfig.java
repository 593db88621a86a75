package tw.com.meldaren.pl25x3Lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "tw.com.meldaren.pl25x3Lib";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
