package chat.mural;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "chat.mural.android";
  public static final String VERSION_NAME = "0.1";
  public static final int VERSION_CODE = 19;
  public static final boolean MINUTE_PURCHASES_ENABLED = true;
  public static final String MINUTE_PURCHASE_ENVIRONMENT = "live";
  public static final String PURCHASE_CHANNEL = "stripe";
  public static final String MANAGED_API_ORIGIN = "https://api.app.example";
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
}
