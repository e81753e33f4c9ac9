/*
 * Copies the running app's label, version and package name from PackageManager into an object that
 * only the static from factory can build. A failed lookup leaves the fields at their defaults
 * instead of throwing.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo {
    private int versionCode;
    private String versionName;
    private String appName;
    private String packageName;

    private AppInfo() {

    }

    /**
     * If the lookup throws NameNotFoundException, the exception is swallowed. The result is then
     * an AppInfo with versionCode 0 and null strings, not null.
     */
    public static AppInfo from(Context context) {
        PackageManager pm = context.getPackageManager();

        ApplicationInfo ai = null;
        PackageInfo pi = null;
        try {
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            pi = pm.getPackageInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        AppInfo app = new AppInfo();
        // Checking pi alone is enough: ai is fetched first inside the try, so pi can only be set
        // if ai was set too.
        if (pi != null)
        {
            app.appName = pm.getApplicationLabel(ai).toString();
            app.versionCode = pi.versionCode;
            app.versionName = pi.versionName;
            app.packageName = context.getPackageName();
        }

        return app;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
