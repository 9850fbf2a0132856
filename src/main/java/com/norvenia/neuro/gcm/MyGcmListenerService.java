/*
 * Handles GCM push messages by turning the "type" field into an activity intent and posting a
 * notification that opens it. For document messages, parseNotificationBundle also notifies content
 * observers of the document URI and the user's feed URI. For payment messages, it targets the
 * signed-in user's profile screen. A notification is posted only when an intent, a title and a
 * body are all present.
 */
package com.norvenia.neuro.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.norvenia.neuro.DocumentActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.UserActivity;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.utils.Constants;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Types are matched with equals, so a null or unknown type gives a null intent and no
     * notification.
     */
    private static final String TYPE_DOC = "0";
    private static final String TYPE_PAY = "1";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "data: " + data);

        if (data != null) {
            try {
                Intent intent = parseNotificationBundle(this, data);
                String title = data.getString("title");
                String body = data.getString("body");
                if (intent != null && title != null && body != null) {
                    sendNotification(title, body, intent);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "onMessageReceived", throwable);
            }
        }
    }

    public static Intent parseNotificationBundle(Context context, Bundle data) {
        Intent intent = null;
        String type = data.getString("type");
        if (TYPE_DOC.equals(type)) {
            // "a" holds the document URL, whose last path segment is the document id
            long docid = ContentUris.parseId(Uri.parse(data.getString("a")));
            final Uri uri = Uri.parse("http://app.example/d/" + docid);
            Log.d(TAG, "doc uri: " + uri);
            // Observers of both the document and the user's feed are told to reload, with no
            // network sync requested.
            context.getContentResolver().notifyChange(uri, null, false);
            context.getContentResolver().notifyChange(Constants.FEED_ME_URI, null, false);
            intent = new Intent(context, DocumentActivity.class);
            intent.setData(uri);
        } else if (TYPE_PAY.equals(type)) {
            Log.d(TAG, "Go to profile: " + Profile.getUserId() + " - " + Profile.getUserName());
            // The target comes from the stored Profile, not from the message data.
            intent = UserActivity.create(context, Profile.getUserId(), Profile.getUserName());
        }

        return intent;
    }

    /**
     * Create and show a simple notification containing the received GCM
     * message.
     *
     * @param title     notification title.
     * @param body      GCM message received.
     * @param actIntent activity intent opened when the notification is tapped.
     */
    private void sendNotification(@NonNull String title, @NonNull String body,
                                  @NonNull Intent actIntent) {
        // CLEAR_TOP reuses an existing instance of the target activity and removes activities
        // above it.
        actIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, actIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every notification uses the fixed id 0, so each new one replaces the previous one.
        int id = 0;
        notificationManager.notify(id, notificationBuilder.build());
    }
}
