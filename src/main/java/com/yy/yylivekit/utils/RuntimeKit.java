/*
 * Reads the host app's own package info through PackageManager, and turns a null versionName or an
 * unknown package name into an empty string.
 */
package com.yy.yylivekit.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class RuntimeKit {

    /** The host app's versionName; "" when it has none. */
    public static String appVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
