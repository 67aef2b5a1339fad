package corp.mesendzher;

/**
 * Build-time config for the client.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "corp.mesendzher";
    public static final String BUILD_TYPE = "debug";
    public static final String API_BASE = "https://203.0.113.10";
    public static final int VERSION_CODE = 58;
    public static final String VERSION_NAME = "0.5.36";
}
