package com.zalsaria.pushno;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MGGcmListenerService extends GcmListenerService {

    private static final String TAG = "MGGcmListenerService";
    private static Bitmap large_ic_notification = null;
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // message is null when the bundle has no "message" key; it is still passed on as the
        // notification text.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        /**
         * Production applications would usually process the message here.
         * Eg: - Syncing with server.
         *     - Store message in local database.
         *     - Update UI.
         */

        /**
         * In some cases it may be useful to show a notification indicating to the user
         * that a message was received.
         */
        sendNotification(message);
    }

    private static Class launch_activity_class = null;
    private void sendNotification(String message) {
        Context ctx = getApplicationContext();
        // The target activity comes from the gcm_target_activity string resource and is cached in
        // a static field. If the class cannot be loaded, no notification is shown and the lookup
        // is tried again on the next message.
        if(launch_activity_class == null) {
            try {
                launch_activity_class = ctx.getClassLoader().loadClass(
                        getResources().getString(R.string.gcm_target_activity));
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getMessage());
                return;
            }
        }
        Intent intent = new Intent(this, launch_activity_class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be fired only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Scaled once per process to the system large-icon size, then reused for every later
        // notification.
        if(large_ic_notification == null) {
            Resources res = getResources();
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_large_notification);
            // Gets the larger notification icon size
            int nh = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int nw = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            large_ic_notification = Bitmap.createScaledBitmap(icon, nw, nh, true);
        }
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(large_ic_notification)
                .setContentTitle(ctx.getPackageManager().getApplicationLabel(
                        ctx.getApplicationInfo()))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
