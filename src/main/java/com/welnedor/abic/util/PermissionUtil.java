/*
 * Reports whether the app currently holds the notification or the precise-location runtime
 * permission. Each public check passes a fixed one-element array to a shared private helper, which
 * asks ActivityCompat about every name in it.
 */
package com.welnedor.abic.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {

    private static final String[] PERMISSIONS_NOTIFICATION = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Requires every listed permission to be granted: the loop returns false at the first one that
     * is not, and returns true only after all pass.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasNotificationPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_NOTIFICATION);
    }

    public static boolean hasLocationPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_LOCATION);
    }

}
