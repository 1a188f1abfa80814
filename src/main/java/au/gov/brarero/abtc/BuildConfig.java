package au.gov.brarero.abtc;

public final class BuildConfig {
   public static final String API_KEY = "YOUR_API_KEY";
   public static final String APPLICATION_ID = "au.gov.brarero.abtc";
   public static final String BASE_URL = "https://api.service.example/v1/";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final boolean ENV_SELECT = false;
   public static final int VERSION_CODE = 51;
   public static final String VERSION_NAME = "1.2.0";
}
