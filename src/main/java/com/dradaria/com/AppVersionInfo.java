/*
 * Reads this app's own package info on each call. If the package can't be found, the version code
 * is 0 and the version name is "".
 */
package com.dradaria.com;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/** This build's version, as the package manager reports it. */
final class AppVersionInfo {
    private AppVersionInfo() {
    }

    static int versionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // The long version code is cast to int, which keeps only its low 32 bits.
        return info != null ? (int) PackageInfoCompat.getLongVersionCode(info) : 0;
    }

    static String versionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * A fresh lookup happens each time; nothing is cached.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
