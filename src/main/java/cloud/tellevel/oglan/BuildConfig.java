package cloud.tellevel.oglan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cloud.tellevel.oglan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String DEFAULT_WS_URL = "wss://game-server.example/oglan/ws";
}
