/*
 * An IntentService that posts one fixed alert on its worker thread for each incoming intent that
 * carries at least one extra. The alert takes its text from string resources, uses the wear
 * drawable as the wearable background and the launcher icon as the large icon. Tapping it opens
 * LoginActivity as a launcher entry. It is posted on channel "app" with id -2, so a new alert
 * replaces the previous one from this service.
 */
package net.teltevia.revenge.receiver;

import android.app.IntentService;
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
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.login.LoginActivity;

public class HpStaIntentService extends IntentService {
    private static final String TAG = "HpStaIntentService";

    @SuppressWarnings("unused")
    public HpStaIntentService() {
        super("HpStaIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        // An intent with no extras, or with an empty Bundle, posts nothing.
        if(b != null && !b.isEmpty()) {
            sendLocalNotification();
        }
    }

    private PendingIntent createMessagePendingIntent() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The action, category and request code 0 are the same as in the other services' pending
        // intents. With FLAG_UPDATE_CURRENT, all of them resolve to one shared PendingIntent for
        // LoginActivity.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(this, 0, intent, flag);
    }

    private void sendLocalNotification() {
        Logger.d(TAG, "Local notification!");

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender().setHintHideIcon(false);

        Revenge revenge = (Revenge) getApplicationContext();
        // The cast requires that the resource loads as a BitmapDrawable, otherwise it throws
        // ClassCastException. A null bitmap just leaves the wearable background unset.
        BitmapDrawable wear = (BitmapDrawable)revenge.getEasyDrawable(R.drawable.wear);
        Bitmap wearBmp =  wear.getBitmap();
        if(wearBmp != null) extender.setBackground(wearBmp);

        // On Android O and later, sound, lights and importance come from the "app" channel, not
        // from setSound, setDefaults or setPriority. Those builder settings apply only on older
        // versions.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "app")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(Revenge.getColor(this, R.color.red))
                .setContentTitle(getString(R.string.title_alarm_picciotti))
                .setContentText(getString(R.string.message_alarm_hp))
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .extend(extender);

        BitmapDrawable large = (BitmapDrawable) revenge.getEasyDrawable(R.mipmap.ic_launcher);
        Bitmap largeBmp =  large.getBitmap();
        if(largeBmp != null) builder.setLargeIcon(largeBmp);

        builder.setContentIntent(createMessagePendingIntent());

        // The channel is created before notify. Creating a channel whose id already exists does
        // not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("app", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed negative id keeps this alert apart from the -1 and -3 notifications posted
        // elsewhere.
        notificationManager.notify(-2, builder.build());
    }
}
