package app.calrenix.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "app.calrenix.vpn";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 11;

    public static final String VERSION_NAME = "0.2.0";
}
