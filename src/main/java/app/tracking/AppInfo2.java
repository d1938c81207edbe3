package app.tracking;

public final class AppInfo2 {
    public String packageName;
    public String versionName;
    public String appLabel;

    /**
     * Returned when package info cannot be loaded. Every field is an empty string.
     */
    public static final AppInfo2 EMPTY;

    static {
        AppInfo2 empty = new AppInfo2();
        empty.packageName = "";
        empty.versionName = "";
        empty.appLabel = "";
        EMPTY = empty;
    }
}
