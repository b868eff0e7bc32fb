/*
 * Receives Firebase Cloud Messaging callbacks for the app. An incoming notification message
 * becomes a local notification that opens HomeDashboardActivity. Each refreshed registration token
 * is reported to the shop API server in two steps: onNewToken always posts the token to
 * /api/registerDevice, then posts it to /api/bindDevice together with the user's login token, but
 * only when the abic application object reports a non-empty API token. The "showPush" preference,
 * toggled on the About screen, decides whether notifications are shown at all, and server
 * responses are only logged.
 */
package com.welnedor.abic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welnedor.abic.base.HomeDashboardActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class AbicFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AbicFirebaseMsgService";

    /**
     * Assigned in onNewToken before bindDevice runs; bindDevice reads the login data through it,
     * so bindDevice must not be called before that assignment.
     */
    private abic application;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Only the notification part of a message produces a visible notification; a data-only
        // payload is logged and nothing else. While the app is in the background, FCM normally
        // displays notification messages itself without calling this method.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String msg) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so pushes are shown until the user turns them off on the About screen.
        boolean isShowPush = mPrefs.getBoolean("showPush", true);
        if (!isShowPush) return;

        Intent intent = new Intent(this, HomeDashboardActivity.class);
        // CLEAR_TOP finishes any activities above an existing HomeDashboardActivity instead of
        // stacking a new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; ONE_SHOT lets
        // this intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset settings the user has
            // changed, so repeating this on every message keeps the user's choices.
            NotificationChannel channel = NotificationChannelFactory.create(channelId,
                    "推播通知",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new push replace the previous notification rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(token);

        application = (abic) getApplication();
        // getApiToken is non-empty only when saved login data with a space-free abic_token and
        // saved user data both exist. Devices of logged-out users are therefore registered but not
        // bound.
        if (!application.getApiToken().isEmpty()) {
            bindDevice(token);
        }
    }

    private void sendRegistrationToServer(final String token) {
        AQuery mAq = new AQuery(this);
        try {
            // If the package lookup fails, the catch below skips the request, so the token is not
            // registered on that attempt.
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;

            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("registration_token", token);
            params.put("app_name", "Abic");
            params.put("app_version", appVersion);
            params.put("device_type", "Android");
            // Sends the device's time zone id, for example "Europe/Berlin", with the registration.
            params.put("time_zone", TimeZone.getDefault().getID());

            // The callback only logs the result; a failed request is not retried.
            mAq.ajax(abic.abic_SERVER + "/api/registerDevice",
                    params, JSONObject.class,
                    new AjaxCallback<JSONObject>() {
                        public void callback(String urlTo, JSONObject result, AjaxStatus status) {
                            Log.d(TAG, "sendRegistrationToServer result:" + result);
                        }
                    });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void bindDevice(final String token) {
        AQuery aq = new AQuery(this);

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("registration_token", token);
        // optString returns an empty string when the login data has no abic_token.
        params.put("access_token", application.getMe().optString("abic_token"));

        aq.ajax(abic.abic_SERVER + "/api/bindDevice",
                params, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    public void callback(String urlto, JSONObject result, AjaxStatus ajaxStatus) {
                        Log.d(TAG, "bindDevice result:" + result);
                    }
                }
        );
    }
}
