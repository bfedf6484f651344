package com.dradaria.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import okhttp3.Request;

/**
 * Runs only as the official app, whose package is this app's own; a copy under another package is
 * shown a blocking message. Every request names the app, its version and the platform.
 */
final class AppSecurity {
    static final String OFFICIAL_PACKAGE = "com.dradaria.com";

    private AppSecurity() {
    }

    static boolean ensureOfficialOrBlock(Activity activity) {
        if (OFFICIAL_PACKAGE.equals(activity.getPackageName())) return true;
        new AlertDialog.Builder(activity)
                .setTitle("App não oficial")
                .setMessage("Esta cópia do DradaRia não é oficial. Instale o app oficial para continuar.")
                .setCancelable(false)
                .setPositiveButton("Sair", (dialog, which) -> activity.finishAffinity())
                .show();
        return false;
    }

    static void addHeaders(Request.Builder builder) {
        android.content.Context context = DradaRiaApplication.context();
        builder.header("X-App-Package", OFFICIAL_PACKAGE)
                .header("X-App-Platform", "android")
                .header("X-App-Os-Version", String.valueOf(Build.VERSION.SDK_INT));
        if (context != null) {
            builder.header("X-App-Version", AppVersionInfo.versionName(context))
                    .header("X-App-Version-Code", String.valueOf(AppVersionInfo.versionCode(context)));
        }
    }
}
