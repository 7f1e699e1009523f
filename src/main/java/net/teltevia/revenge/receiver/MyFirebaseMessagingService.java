/*
 * Handles Firebase Cloud Messaging: onMessageReceived splits messages by sender and builds a
 * notification from the data payload. Senders containing "global" produce a broadcast
 * notification, localized for Italian when both Italian fields are present, posted with id -3.
 * Other messages are typed by their "type" field, get a logo bitmap drawn from "logo" and "color",
 * and are posted with the type number as id. Only the first ten of these play a sound, counted in
 * a stored preference. onNewToken saves the new token on the Revenge application object and then
 * requests its upload. The static helpers cancel one notification or all of them.
 */
package net.teltevia.revenge.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.login.LoginActivity;

@SuppressWarnings("WeakerAccess")
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Cancels by id, for example a type number used by sendNotification or the -3 of topic
     * notifications.
     */
    public static void cancelNotification(Context context, int id)  {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void cancelAllNotification(Context context)  {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        final String from = remoteMessage.getFrom();

        final Map<String, String> data = remoteMessage.getData();

        // For a topic message, FCM reports the sender as the topic path, so a topic whose name
        // contains "global" takes the topic branch. Every other sender is treated as a typed
        // message.
        if(from.contains("global")) {
            sendTopicNotification(data);
        } else {
            sendNotification(data);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Logger.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * The token is stored on the application object before the upload is requested.
     */
    private void sendRegistrationToServer(String token) {
        Revenge revenge = (Revenge) getApplicationContext();
        revenge.setStoreToken(token);

        revenge.requestUploadToken();
    }

    private PendingIntent createMessagePendingIntent() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(this, 0, intent, flag);
    }

    private void sendTopicNotification(Map<String, String> data) {
        Logger.d(TAG, "Topic notification!");

        String title = data.get("title");
        String message = data.get("message");

        // Italian text replaces the default only when both title_it and message_it are non-empty.
        // For example, if title_it is set but message_it is empty, both fall back to the default
        // title and message, so the languages are never mixed.
        if(Locale.getDefault().getLanguage().toLowerCase().startsWith("it")) {
            String titleIt = data.get("title_it");
            String messageIt = data.get("message_it");

            if(titleIt == null || titleIt.isEmpty() || messageIt == null || messageIt.isEmpty()) {
                titleIt = title;
                messageIt = message;
            }
            title = titleIt;
            message = messageIt;
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        NotificationCompat.WearableExtender extender = wearableExtender.setHintHideIcon(false);

        Revenge revenge = (Revenge) getApplicationContext();

        BitmapDrawable wear = (BitmapDrawable)revenge.getEasyDrawable(R.drawable.wear);
        Bitmap wearBmp =  wear.getBitmap();
        if(wearBmp != null) extender.setBackground(wearBmp);

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, "app")
            .setSmallIcon(R.drawable.ic_stat_ic_notification)
            .setColor(Revenge.getColor(this, R.color.red))
            .setContentTitle(title)
            .setContentText(message)
            .setSound(defaultSoundUri)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setAutoCancel(true)
            .extend(extender);

        // A multi-line message becomes an InboxStyle with one line per segment. For example,
        // "Win\nTonight" gives two lines under the title. A single-line or null message keeps the
        // plain content text.
        if(message != null) {
            String[] split = message.split("\\n");

            if(split.length > 1) {
                NotificationCompat.InboxStyle inboxStyle2 = new NotificationCompat.InboxStyle();

                inboxStyle2.setBigContentTitle(title);

                for (int i = 0; i <= split.length - 1; i++) {
                    inboxStyle2.addLine(split[i]);
                }
                builder.setStyle(inboxStyle2);
            }
        }

        BitmapDrawable large = (BitmapDrawable) revenge.getEasyDrawable(R.mipmap.ic_launcher);
        Bitmap largeBmp =  large.getBitmap();
        if(largeBmp != null) builder.setLargeIcon(largeBmp);

        builder.setContentIntent(createMessagePendingIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("app", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id -3 makes each topic notification replace the previous one.
        notificationManager.notify(-3, builder.build());
    }

    private void sendNotification(Map<String, String> data) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // "type" must be a decimal integer string. A missing or non-numeric value throws
        // NumberFormatException here and no notification is posted.
        Integer notify = Integer.valueOf(data.get("type"));

        String message = data.get("message");
        String user = data.get("name");

        String title;
        String punch;

        // Types 1, 2 and 3 get their own titles. Type 1 and the default branch name the sender
        // from "name", while types 2 and 3 append the "message" field instead.
        if(notify.equals(1)) {
            title = getString(R.string.title_invites);
            punch = getString(R.string.last_invite_from) + " " + user;
        } else if(notify.equals(2)) {
            title = getString(R.string.title_lose);
            punch = getString(R.string.last_lost_from) + " " + message;
        } else if(notify.equals(3)) {
            title = getString(R.string.title_bank_ass);
            punch = getString(R.string.last_bank_ass_from) + " " + message;
        } else {
            title = getString(R.string.title_messages);
            punch = getString(R.string.last_message_from) + " " + user;
        }

        Revenge revenge = (Revenge) getApplicationContext();

        // "color" and "logo" must also be decimal strings. The two parsed values go to both
        // Revenge drawing helpers, one for the wearable background and one for the large icon.
        int color = Integer.parseInt(data.get("color"));
        Integer logo = Integer.parseInt(data.get("logo"));

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender().setHintHideIcon(false);
        Bitmap bmp = revenge.drawLogoForBackgroundNotidication(logo, color);
        if(bmp != null) extender.setBackground(bmp);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "app")
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setColor(Revenge.getColor(this, R.color.red))
                        .setContentTitle(title)
                        .setContentText(punch)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .extend(extender);

        // Only the first 10 notifications play a sound
        Integer count = (Integer)revenge.getPreference("int", "count_notity_zone", 0);
        // The counter is kept in preferences, so it persists across launches. For example, a
        // stored 9 becomes 10 and this notification plays a sound; when the next one arrives the
        // stored value is 10, so the silent branch runs.
        if(count < 10) {
            count = count + 1;
            revenge.setPreference("int", "count_notity_zone", count);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(defaultSoundUri);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel silentChannel = new NotificationChannel("app_silent", "Channel human readable title (silent)", NotificationManager.IMPORTANCE_HIGH);

            silentChannel.setSound(null, null);
            silentChannel.enableLights(true);
            silentChannel.setLightColor(Color.RED);
            silentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(silentChannel);
            builder.setChannelId("app_silent");
        }

        Bitmap icon = revenge.drawLogoForNotidication(logo, color);
        if(icon != null)
            builder.setLargeIcon(icon);

        builder.setContentIntent(createMessagePendingIntent());

        // The sounding "app" channel is created here even when the builder was switched to
        // "app_silent", so it exists for the next notification that needs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("app", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The type number is used as the id, so each type keeps one visible notification that the
        // next one of the same type replaces. For example, a second invite (type 1) replaces the
        // first.
        notificationManager.notify(notify, builder.build());
    }
}
