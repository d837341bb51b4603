package xyz.vellatia.tveasy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.vellatia.tveasy";
  public static final String BUILD_TYPE = "release";
  public static final String CATALOG_MODE = "production";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.5.2";
}
