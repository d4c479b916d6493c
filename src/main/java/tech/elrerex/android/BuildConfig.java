package tech.elrerex.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "tech.elrerex.android";
    public static final String API_ENV = "staging";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "0.7.46";
}
