/*
 * An IntentService that, for each intent carrying extras, posts a fixed revenue alert built from
 * string resources. It uses the wear drawable as the wearable background and the launcher icon as
 * the large icon. A tap opens LoginActivity through a launcher-style intent. The alert goes on
 * channel "app" under id -1, so each new one replaces the last.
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

public class RevenueIntentService extends IntentService {
    private static final String TAG = "RevenueIntentService";

    @SuppressWarnings("unused")
    public RevenueIntentService() {
        super("RevenueIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        // Intents with null or empty extras are ignored.
        if(b != null && !b.isEmpty()) {
            sendLocalNotification();
        }
    }

    private PendingIntent createMessagePendingIntent() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // This matches the other services' pending intents in component, action, category and
        // request code 0, so FLAG_UPDATE_CURRENT yields one shared PendingIntent.
        return PendingIntent.getActivity(this, 0, intent, flag);
    }

    private void sendLocalNotification() {
        Logger.d(TAG, "Local notification!");


        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender().setHintHideIcon(false);

        Revenge revenge = (Revenge) getApplicationContext();

        // The drawable must be a BitmapDrawable, or the cast throws ClassCastException. If its
        // bitmap is null, the wearable background is skipped.
        BitmapDrawable wear = (BitmapDrawable)revenge.getEasyDrawable(R.drawable.wear);
        Bitmap wearBmp =  wear.getBitmap();
        if(wearBmp != null) extender.setBackground(wearBmp);

        // On Android O and later, the "app" channel decides sound and importance, and the
        // builder's sound, defaults and priority only take effect on older versions.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "app")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(Revenge.getColor(this, R.color.red))
                .setContentTitle(getString(R.string.title_alarm_picciotti))
                .setContentText(getString(R.string.message_alarm_revenue))
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .extend(extender);

        BitmapDrawable large = (BitmapDrawable) revenge.getEasyDrawable(R.mipmap.ic_launcher);
        Bitmap largeBmp =  large.getBitmap();
        if(largeBmp != null) builder.setLargeIcon(largeBmp);

        builder.setContentIntent(createMessagePendingIntent());

        // The channel is created before posting. If the channel already exists, its importance is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("app", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Id -1 differs from the -2 and -3 used by the other fixed alerts, so this alert does not
        // replace theirs.
        notificationManager.notify(-1, builder.build());
    }
}
