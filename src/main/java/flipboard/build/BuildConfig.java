package flipboard.build;

/**
 * Build constants of the app: the "store" flavor of version 4.2.0 (4469), a release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "4.2.0";
    public static final int VERSION_CODE = 4469;
    /** Whether the Stetho debug bridge is part of the build. */
    public static final boolean STETHO = false;

    private BuildConfig() {
    }
}
