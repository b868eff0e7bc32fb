/*
 * Builds a NotificationChannel in a class marked as API 26 and later, so callers must check the
 * SDK version first.
 */
package com.welnedor.abic;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
final class NotificationChannelFactory {
    static NotificationChannel create(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
