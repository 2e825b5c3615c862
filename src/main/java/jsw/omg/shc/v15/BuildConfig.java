package jsw.omg.shc.v15;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.kodak.connectplus.gcm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KODAK_CONNECT";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.0.20";
}
