/*
 * Checks, under Robolectric, the push and reminder side of the app. A signed-in session's push
 * token reaches the server's accounts row and is sent again on renewal. Each push message kind
 * posts a notification under its own id, and tapping it opens LoginActivity. Italian news is used
 * only when both Italian texts are filled. The daily revenue alarm and the one-hour HP alarm are
 * checked, along with what their services post. Messages go straight into a
 * MyFirebaseMessagingService built by Robolectric, alarms are read from ShadowAlarmManager and
 * delivered by fire, and notifications are read back by id from the shadow NotificationManager.
 */
package net.teltevia.revenge.receiver;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainScreen;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: the token sent to the server and a notification per message; reminders: the alarms and what they post. */
@RunWith(RobolectricTestRunner.class)
public class PushAndRemindersTest {
    /**
     * The application Robolectric created, cast to Revenge so the tests can read and write its
     * preferences and call its alarm setup.
     */
    private final Revenge app = (Revenge) RuntimeEnvironment.getApplication();
    private MainScreen s;

    /**
     * Only tests that sign in set s; the message-only and HP tests leave it null, so nothing is
     * closed for them.
     */
    @After
    public void end() {
        if (s != null) s.close();
    }

    @Test
    public void pushTokenStoredAndSentAgainWhenRenewed() {
        s = MainScreen.signedIn();
        // The token preference must be non-empty, and it must equal the token field of server
        // accounts row 1, so sign-in both stored it and sent it.
        String token = (String) app.getPreference("string", "token", "");
        assertTrue(token.length() > 0);
        assertEquals(token, MainScreen.world("accounts", 1, "token"));
        // A fresh service gets onNewToken directly; the 800 ms settle lets the send reach the
        // server before row 1 is read again.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("renewed");
        Device.settle(800);
        assertEquals("renewed", MainScreen.world("accounts", 1, "token"));
    }

    @Test
    public void eachMessageShowsItsNotificationOpeningTheLauncher() {
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage("/topics/global", data("title", "News", "message", "Milan is up for grabs")));
        // Indexed by type, so types 1 to 4 send "1", "2", "3" and "0"; index 0 is never read. Each
        // lands on the notification id equal to its type string, and topic messages land on -3.
        // Invites and messages name the sender ("Nero"), while lost and bank notices name the
        // message field ("Brera").
        String[] kinds = {"", "1", "2", "3", "0"};
        for (int type = 1; type <= 4; type++) push.onMessageReceived(new RemoteMessage("412345", data("type", kinds[type],
                "name", "Nero", "message", "Brera", "color", String.valueOf(0xFF1565C0), "logo", "37")));
        assertShown(-3, "News", "Milan is up for grabs");
        assertShown(1, app.getString(R.string.title_invites), app.getString(R.string.last_invite_from) + " Nero");
        assertShown(2, app.getString(R.string.title_lose), app.getString(R.string.last_lost_from) + " Brera");
        assertShown(3, app.getString(R.string.title_bank_ass), app.getString(R.string.last_bank_ass_from) + " Brera");
        assertShown(0, app.getString(R.string.title_messages), app.getString(R.string.last_message_from) + " Nero");
        // only the first ten play a sound
        app.setPreference("int", "count_notity_zone", 10);
        // With the count preference at 10, this type-1 message replaces notification 1, and its
        // channel is checked for a null sound.
        push.onMessageReceived(new RemoteMessage("412345", data("type", "1",
                "name", "Nero", "message", "Brera", "color", String.valueOf(0xFF1565C0), "logo", "37")));
        Notification quiet = notification(1);
        assertNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(quiet.getChannelId()).getSound());
    }

    @Test
    public void newsFollowsItalianOnlyWithBothTextsAndListsItsLines() {
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The default locale is global, so the finally block restores it and later tests keep
        // their own.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.ITALY);
        try {
            push.onMessageReceived(new RemoteMessage("/topics/global", data("title", "News", "message", "Milan\nBrera",
                    "title_it", "Notizie", "message_it", "Milano\nBrera")));
            assertShown(-3, "Notizie", "Milano\nBrera");
            // The text is split on newlines into the expanded lines, giving "Milano" and "Brera".
            CharSequence[] lines = notification(-3).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            assertEquals("Milano", lines[0].toString());
            assertEquals("Brera", lines[1].toString());
            // An empty message_it is enough to fall back to the English title and text even under
            // Italy; it replaces the same id -3.
            push.onMessageReceived(new RemoteMessage("/topics/global", data("title", "News", "message", "Milan",
                    "title_it", "Notizie", "message_it", "")));
            assertShown(-3, "News", "Milan");
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void dailyRevenueReminderSetByTheProfilePassAndPosted() {
        s = MainScreen.signedIn();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        s.profilePass();
        // No alarm exists before profilePass, so this one is set by the profile pass.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // at the time of day of the last revenue, within the next day
        long last = ((Number) MainScreen.world("accounts", 1, "lastRevenue")).longValue() * 1000;
        assertTrue((alarm.getTriggerAtMs() - last) % AlarmManager.INTERVAL_DAY < 1000);
        // The trigger must lie in (now, now + one day].
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        fire(alarm, RevenueIntentService.class);
        assertShown(-1, app.getString(R.string.title_alarm_picciotti), app.getString(R.string.message_alarm_revenue));
    }

    @Test
    public void hpReminderOneHourAheadAndPosted() {
        app.setAlarmHP();   // as the map does after a fight
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // 3,590,000 to 3,600,000 ms allows up to 10 s between scheduling and this check; an
        // interval of 0 means a one-shot alarm.
        assertTrue(ahead > 3590000 && ahead <= 3600000);
        assertEquals(0, alarm.getIntervalMs());
        fire(alarm, HpStaIntentService.class);
        assertShown(-2, app.getString(R.string.title_alarm_picciotti), app.getString(R.string.message_alarm_hp));
    }

    /** Delivers the alarm as AlarmManager does: the saved intent plus the alarm count, to its service. */
    private static <T extends IntentService> void fire(ShadowAlarmManager.ScheduledAlarm alarm, Class<T> service) {
        // The alarm's PendingIntent must target the expected service, or the wrong reminder would
        // post.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        intent.putExtra(Intent.EXTRA_ALARM_COUNT, 1);
        // startCommand runs the service's onStartCommand with the intent, and the settle lets its
        // posted work finish.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        Device.settle(500);
    }

    private void assertShown(int id, String title, String text) {
        // Ids are reused, so this reads whichever notification was posted last under that id.
        Notification n = notification(id);
        assertNotNull("no notification " + id, n);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Takes key, value pairs in turn; a later duplicate key overwrites the earlier one, and an odd
     * count throws on the last key.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
