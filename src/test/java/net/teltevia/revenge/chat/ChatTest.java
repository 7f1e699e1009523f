/*
 * Tests the in-game chat against a second client. Phone wraps its own Xserv connection, subscribes
 * to topics, publishes messages in the chat's JSON shape and records everything it receives. Each
 * test signs in through the launcher but keeps the ActivityController, so that close can
 * disconnect the phone and take the main screen through pause, stop and destroy after every test.
 * Clan topics are the first 25 hex digits of the MD5 of the clan's name, and the city topic is the
 * same over the city, region and country joined with no separators. The global channel is just
 * "Global".
 */
package net.teltevia.revenge.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mi.xserv.Xserv;

import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.help.HelpFragment;
import net.teltevia.revenge.message.MailboxTest;
import net.teltevia.revenge.message.MessageWriteActivity;
import net.teltevia.revenge.message.Screens;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Another phone's chat client: it says things on topics and keeps what it hears. */
    static class Phone implements Xserv.OnXservEventListener {
        /**
         * Each Phone has its own connection, apart from the app's.
         */
        final Xserv xserv = new Xserv("test");
        /**
         * Every message this client receives, in the order they arrive; tests read the last
         * entries to see what the app published.
         */
        final List<JSONObject> heard = new ArrayList<>();

        Phone(String... topics) {
            xserv.setOnEventListener(this);
            xserv.connect();
            for (String topic : topics) xserv.subscribe(topic);
        }

        /**
         * Keys: id and n are the sender's id and name; cid, cl and cn are the clan's id, logo and
         * name; cc is fixed to opaque black; m is the text.
         */
        void say(String topic, int id, String name, int clanId, String logo, String clan, String text) throws JSONException {
            xserv.publish(topic, new JSONObject().put("id", id).put("n", name).put("cid", clanId).put("cl", logo)
                    .put("cc", 0xFF000000).put("cn", clan).put("m", text));
        }

        /**
         * Only received messages matter here, so connection events and operations are ignored.
         */
        public void OnOpenConnection() {}
        public void OnCloseConnection(Exception error) {}
        public void OnErrorConnection(Exception error) {}
        public void OnReceiveMessages(JSONObject message) {
            heard.add(message);
        }
        public void OnReceiveOperations(JSONObject operation) {}
    }

    private ActivityController<MainActivity> main;
    private Phone phone;

    @After
    public void close() {
        // Runs after every test, including failed ones, so that no connection or activity carries
        // over to the next test.
        if (phone != null) phone.xserv.disconnect();
        if (main != null) main.pause().stop().destroy();
    }

    /** Signs in; the chat connects one second after the main screen shows. */
    private MainActivity signIn(String email) {
        Session.typeAndSignIn(Session.launch(), email, "secret");
        // Built directly instead of through Session.open, so the controller is kept for close and
        // the shop offer lists are not cleared.
        main = Robolectric.buildActivity(MainActivity.class, Session.nextStarted(10000)).setup();
        Device.settle(500);
        // Moves the clock past the one-second wait before the chat connects, then lets the
        // connection settle.
        Device.advance(1000);
        Device.settle(1000);
        return main.get();
    }

    private static String topic(String name) {
        // Keeps 25 of the 32 hex digits of the MD5.
        return EncryptionUtils.md5(name).substring(0, 25);
    }

    /** The index of the chat row showing a text, or -1. */
    private static int row(MainActivity main, String text) {
        List<String> rows = Screens.rows((RecyclerView) main.findViewById(R.id.listChat));
        // Matches by substring, so the first row that contains the text wins.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        return -1;
    }

    private static void send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.textMsg)).setText(text);
        main.findViewById(R.id.btnSend).performClick();
        // Gives the send time to show in the list.
        Device.settle(300);
    }

    @Test
    public void theChannelHistoryShowsAndASentMessageArrives() throws Exception {
        phone = new Phone("Global");
        // The phone speaks before Vito signs in, so this row can only come from the channel's
        // history.
        phone.say("Global", 2, "Nero", 2, "37", "Brera Crew", "Anyone selling a bazooka?");
        MainActivity vito = signIn("boss@game.example");
        ((DrawerLayout) vito.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END);
        Device.advance(500);
        Device.settle(300);
        assertEquals("Global", ((TextView) vito.findViewById(R.id.textChat)).getText().toString());
        assertTrue(row(vito, "Anyone selling a bazooka?") >= 0);

        send(vito, "Not today.");
        // The newest message is shown at row 0.
        assertEquals(0, row(vito, "Not today."));
        assertTrue(Screens.rows((RecyclerView) vito.findViewById(R.id.listChat)).get(0).startsWith("[Vito]["));
        // What the phone receives wraps the app's payload under "data", with "topic" beside it.
        JSONObject said = phone.heard.get(phone.heard.size() - 1).getJSONObject("data");
        assertEquals("Not today.", said.getString("m"));
        assertEquals(1, said.getInt("cid"));
        // Vito's message carries his clan's id, 1, and its name.
        assertEquals("Navigli Gang", said.getString("cn"));
    }

    @Test
    public void anAffiliateHasFourChannelsAndSpeaksForItsOwnClanInTheGangOne() throws Exception {
        // Tony's clan is Duomo Boys and its affiliate is Navigli Gang; the city joins the test
        // geocoder's Milan, Lombardy and Italy.
        String gang = topic("Duomo Boys"), aff = topic("Navigli Gang"), city = topic("MilanLombardyItaly");
        MainActivity tony = signIn("tony@game.example");
        // The phone subscribes only to the two clan topics, but it still publishes on the city and
        // global ones below.
        phone = new Phone(gang, aff);
        phone.say(gang, 3, "Tony", 3, "5", "Duomo Boys", "gang news");
        phone.say(aff, 1, "Vito", 1, "12", "Navigli Gang", "affiliates news");
        phone.say(city, 2, "Nero", 2, "37", "Brera Crew", "city news");
        phone.say("Global", 2, "Nero", 2, "37", "Brera Crew", "global news");
        Device.settle(300);

        int[] buttons = {R.id.btnGang, R.id.btnAffGang, R.id.btnCity, R.id.btnGlobal};
        String[] titles = {"Clan", "Affiliate", "City", "Global"};
        String[] news = {"gang news", "affiliates news", "city news", "global news"};
        // Each button shows one channel: its title, its own news at row 0, and none of the other
        // three.
        for (int i = 0; i < 4; i++) {
            tony.findViewById(buttons[i]).performClick();
            assertEquals(titles[i], ((TextView) tony.findViewById(R.id.textChat)).getText().toString());
            assertEquals(news[i], 0, row(tony, news[i]));
            for (int j = 0; j < 4; j++) if (j != i) assertEquals(-1, row(tony, news[j]));
        }

        tony.findViewById(R.id.btnGang).performClick();
        send(tony, "for the Duomo Boys");
        tony.findViewById(R.id.btnAffGang).performClick();
        send(tony, "for the Navigli Gang");
        // Tony's two sends are the phone's last two messages, in order: the clan channel speaks as
        // Duomo Boys and the affiliate one as Navigli Gang.
        JSONObject inGang = phone.heard.get(phone.heard.size() - 2), inAff = phone.heard.get(phone.heard.size() - 1);
        assertEquals(gang, inGang.getString("topic"));
        assertEquals("Duomo Boys", inGang.getJSONObject("data").getString("cn"));
        assertEquals(aff, inAff.getString("topic"));
        assertEquals("Navigli Gang", inAff.getJSONObject("data").getString("cn"));
    }

    @Test
    public void aRowOffersPositionMessageToTheBossInvitesAndPaidInfo() throws Exception {
        MainActivity nero = signIn("rival@game.example");
        Revenge app = (Revenge) RuntimeEnvironment.getApplication();
        app.setPreference("int", "count_help_opened_1", 1);   // the map's tutorial was seen
        phone = new Phone();
        phone.say("Global", 3, "Tony", 1, "12", "Navigli Gang", "Anyone at the Duomo?");
        phone.say("Global", 3, "Tony", 1, "12", "Navigli Gang", "45.4630,9.1850");
        Device.settle(300);
        RecyclerView rows = nero.findViewById(R.id.listChat);

        Screens.tapRow(rows, row(nero, "Anyone at the Duomo?"));
        // The menu for a plain text row lists these five entries in this order.
        assertEquals("[Send message][Send message to boss][Invite to clan][Ask to join clan][Info]", Screens.entries());
        Screens.choose("Send message to boss");
        Intent toBoss = Session.nextStarted(1000);
        // The message to the boss is addressed by clan id 1, and the write screen names that
        // clan's boss.
        assertEquals(1, toBoss.getIntExtra("ToID", 0));
        MessageWriteActivity write = Session.open(MessageWriteActivity.class, toBoss);
        assertEquals("Boss of Navigli Gang", ((TextView) write.findViewById(R.id.to)).getText().toString());

        Screens.tapRow(rows, row(nero, "Anyone at the Duomo?"));
        Screens.choose("Info");
        // Info costs money: a dialog asks for $1,000.00 before anything is shown.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("See this player for $ 1,000.00?"));
        Screens.tapRow(rows, row(nero, "Anyone at the Duomo?"));
        Screens.choose("Invite to clan");
        Device.settle(1000);
        // The invite gives a toast; the join request below is checked later in Tony's mailbox.
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
        Screens.tapRow(rows, row(nero, "Anyone at the Duomo?"));
        Screens.choose("Ask to join clan");
        Device.settle(1000);

        // A long press copies the row's text to the clipboard.
        rows.findViewHolderForAdapterPosition(row(nero, "Anyone at the Duomo?")).itemView.performLongClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Anyone at the Duomo?", clip.getPrimaryClip().getItemAt(0).getText().toString());

        Screens.tapRow(rows, row(nero, "45.4630,9.1850"));
        // A row whose text is just "lat,lon" offers only the go-to entry.
        assertEquals("[Go to city]", Screens.entries());
        Screens.choose("Go to city");
        Device.settle(500);
        // The stored position drops trailing zeros: 45.4630 is kept as "45.463".
        assertEquals("45.463", app.getPreference("string", "user_pos_lat", ""));
        assertEquals("9.185", app.getPreference("string", "user_pos_lon", ""));
        // The current fragment is the map itself, not its help page.
        assertFalse(nero.getSupportFragmentManager().findFragmentByTag("current") instanceof HelpFragment);
        assertEquals("net.teltevia.revenge.map.MapFragment",
                nero.getSupportFragmentManager().findFragmentByTag("current").getClass().getName());

        // both invites reached Tony, each with its own title
        List<String> mail = Screens.rows((RecyclerView) MailboxTest.openMailbox(Screens.switchTo("tony@game.example"))
                .findViewById(R.id.listMessage));
        // Tony's mailbox groups both under one invites header, with the join request first and the
        // invite titled after Nero's clan.
        assertEquals("[Invites (2)]", mail.get(0));
        assertTrue(mail.toString(), mail.get(1).startsWith("[Nero][Join request]["));
        assertTrue(mail.toString(), mail.get(2).startsWith("[Nero][Invite from Brera Crew]["));
    }
}
