// Stand-in for codechimp AppRater's ApplicationRatingInfo (not served by any registry here):
// the app's version code and name, read from the PackageManager.
package org.codechimp.apprater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ApplicationRatingInfo {

    private int applicationVersionCode;
    private String applicationVersionName = "";

    /**
     * An unknown package leaves version code 0 and an empty version name.
     */
    public static ApplicationRatingInfo createApplicationInfo(Context context) {
        ApplicationRatingInfo info = new ApplicationRatingInfo();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.applicationVersionCode = packageInfo.versionCode;
            if (packageInfo.versionName != null) {
                info.applicationVersionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ApplicationRatingInfo.class.getSimpleName(), "Package not found", e);
        }
        return info;
    }

    public int getApplicationVersionCode() {
        return applicationVersionCode;
    }

    public String getApplicationVersionName() {
        return applicationVersionName;
    }
}
