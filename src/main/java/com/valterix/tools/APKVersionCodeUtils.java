/*
 * Both getters read the PackageInfo of the app's own package and turn a missing package into a
 * default value instead of an exception.
 */
package com.valterix.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app's version code and version name.
 */
public class APKVersionCodeUtils {

    /**
     * Flag 0 asks for no extra data; versionCode and versionName come with the basic info. Both
     * getters share this lookup, so the exception is handled in one pattern.
     */
    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * versionCode from the manifest, or 0 when the package can't be found.
     */
    public static int getVersionCode(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * versionName from the manifest, or "" when the package can't be found.
     */
    public static String getVerName(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
