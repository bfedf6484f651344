/*
 * Requests the POST_NOTIFICATIONS runtime permission on Android 13 (TIRAMISU) and later, and only
 * if it is not already granted. It uses a fixed request code that the activity's result callback
 * can match.
 */
package com.dradaria.com;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

final class NotificationPermissionHelper {
    private static final int REQUEST_CODE = 4309;

    private NotificationPermissionHelper() {
    }

    static void ensurePermission(@Nullable Activity activity) {
        // A null activity or an older API level returns without asking, since earlier versions
        // have no such runtime permission.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE
            );
        }
    }
}
