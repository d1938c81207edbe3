/*
 * Holds an app's package name, version name and label; EMPTY is the shared instance with all three
 * set blank.
 */
package app.tracking;

public final class AppInfo {
    public String packageName;
    public String versionName;
    public String appLabel;

    public static final AppInfo EMPTY;

    static {
        AppInfo empty = new AppInfo();
        empty.packageName = "";
        empty.versionName = "";
        empty.appLabel = "";
        EMPTY = empty;
    }
}
