package cz.miratro.control;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "cz.miratro.command";
  public static final String VERSION_NAME = "0.8.5-messenger-focus";
  public static final int VERSION_CODE = 14;
  public static final String LMX_BASE_URL = "https://app.arena-control.example";
}
