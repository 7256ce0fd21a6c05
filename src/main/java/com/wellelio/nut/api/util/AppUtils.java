/*
 * Reads values about the running app through the given Context, chiefly string meta-data declared
 * on the application element of its manifest.
 */
package com.wellelio.nut.api.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * The string meta-data of the app's application element, or null where there is none.
     */
    public static String getStringMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure on the app's own package name is reported the same way as absent
            // meta-data, by returning null.
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
