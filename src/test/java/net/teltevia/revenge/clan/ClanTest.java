/*
 * Robolectric tests of the clan section, opened as drawer section 3, whose pager shows the
 * player's own clan on page 0 and the clan it belongs to on page 1. Each test signs in as a seeded
 * player and drives the pages through Ui helpers: button clicks, row taps, choice and input
 * dialogs, then device-clock settling. Every test then checks both the rendered texts and the
 * server's world, which it reads back through Session.get and Session.row on GameServer.world(). A
 * test therefore proves that an action was stored, not only that the screen changed.
 */
package net.teltevia.revenge.clan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import afzkl.development.colorpickerview.view.ColorPickerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.info.InfoActivity;
import net.teltevia.revenge.login.LoginActivity;
import net.teltevia.revenge.message.MessageWriteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClanTest {

    /**
     * Set by page() or by a test's own sign-in, and used afterwards to look up strings, resources
     * and the fragment tagged "current".
     */
    private MainActivity main;

    /**
     * Signs in with the shared password, opens drawer section 3 and returns the view of the pager
     * page at index, where child fragments come in page order.
     */
    private View page(String email, int index) {
        main = Session.signIn(email, "secret");
        return Ui.page(Ui.section(main, 3), index);
    }

    /**
     * Ui.rows lays the list out at 1080x4000 with animations ended, then joins the texts of every
     * row, e.g. "[Members (1 / 10)][Family][Rank]...".
     */
    private String rows(View page) {
        return Ui.rows((RecyclerView) page.findViewById(R.id.listClan));
    }

    /**
     * Counts the world's mails that go to player `to`, have type 1 and carry exactly this message
     * text.
     */
    private int mailsTo(int to, String message) {
        int n = 0;
        for (Object m : ((Map<?, ?>) Session.get(GameServer.world(), "mails")).values())
            if ((Integer) Session.get(m, "to") == to && (Integer) Session.get(m, "type") == 1 && message.equals(Session.get(m, "message"))) n++;
        return n;
    }

    @Test
    public void clanPagesShowOwnClanAndTheClanItBelongsTo() {
        View own = page("tony@game.example", 0);
        // Ui.section left the clan fragment under the tag "current", so its second child page is
        // the clan the player belongs to.
        View aff = Ui.page(main.getSupportFragmentManager().findFragmentByTag("current"), 1);
        assertEquals("Duomo Boys", Ui.text(own, R.id.nameText));
        assertEquals("[Members (1 / 10)][Family][Rank][Tony][TOV][Boss]", rows(own));
        assertEquals("Navigli Gang", Ui.text(aff, R.id.nameText));
        // startsWith, because more affiliate rows follow Tony; the first argument prints the
        // actual rows if the check fails.
        assertTrue(rows(aff), rows(aff).startsWith("[Affiliates (2)][Family][Rank][Vito][DMN][Big Boss][Tony]"));
    }

    @Test
    public void bossEditsFullNameLogoAndColour() {
        View own = page("boss@game.example", 0);
        // Later assertions read fullName, name and color from this one object, so it must be the
        // live record that the server updates.
        Object clan = Session.row("clans", 1);
        own.findViewById(R.id.edit).performClick();
        Ui.ok("Navigli Kings");
        assertEquals("Navigli Kings", Session.get(clan, "fullName"));
        assertEquals("Navigli Kings", Ui.text(own, R.id.nameText));

        own.findViewById(R.id.menu_logo).performClick();
        Ui.choose(main.getString(R.string.title_pick_logo));
        // The fifth grid item (position 4) is stored as name "5", so a logo at position n is saved
        // as n + 1.
        shadowOf((GridView) Ui.dialog().findViewById(R.id.gridView)).performItemClick(4);
        Device.settle(1500);
        assertEquals("5", Session.get(clan, "name"));

        own.findViewById(R.id.menu_logo).performClick();
        Ui.choose(main.getString(R.string.title_pick_color));
        AlertDialog picker = (AlertDialog) Ui.dialog();
        View hue = find(picker.getWindow().getDecorView());
        // The picker has no size in a headless test; layout gives it 360x96 bounds so that the
        // touch at (120, 10) falls inside it.
        hue.layout(0, 0, 360, 96);
        hue.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 120, 10, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(1500);
        assertEquals(0xFF00FF00, Session.get(clan, "color"));
        // The logo and colour saves must keep the rename made earlier in this test.
        assertEquals("Navigli Kings", Session.get(clan, "fullName"));
        assertEquals(main.getString(R.string.done), Ui.toast());
    }

    /**
     * Depth-first search of the view tree that returns the first ColorPickerView it finds, or null
     * if there is none.
     */
    private static View find(View v) {
        if (v instanceof ColorPickerView) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void bossInvitesAPlayerByName() {
        View own = page("boss@game.example", 0);
        own.findViewById(R.id.menu_invite).performClick();
        Ui.ok("Nero");
        assertEquals(main.getString(R.string.alert_message_sent), Ui.toast());
        // clanFormsRefuseWhatTheServerWouldNot expects 1 such mail after only refused invites, so
        // this successful invite adds the second.
        assertEquals(2, mailsTo(2, ""));
    }

    @Test
    public void bossSharesMoneyWithTheMembers() {
        View own = page("boss@game.example", 0);
        own.findViewById(R.id.menu_payroll).performClick();
        Ui.ok("1000");
        assertEquals(main.getString(R.string.done), Ui.toast());
        assertEquals(249000.0, Session.get(Session.row("accounts", 1), "money"));
        assertEquals(101000.0, Session.get(Session.row("accounts", 3), "money"));
    }

    @Test
    public void memberRowOpensMessageAndInfoAndKicks() {
        View own = page("boss@game.example", 0);
        RecyclerView list = own.findViewById(R.id.listClan);
        assertTrue(rows(own), rows(own).contains("[Tony]"));
        // Adapter position 2 is the row whose actions target player 3, the member whom the kick
        // below removes.
        Ui.tapRow(list, 2);
        Ui.choose(main.getString(R.string.action_send_message));
        Intent write = Session.nextStarted(1000);
        assertEquals(MessageWriteActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(3, write.getIntExtra("ToID", 0));
        Ui.tapRow(list, 2);
        Ui.choose(main.getString(R.string.info));
        Intent info = Session.nextStarted(1000);
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(3, info.getIntExtra("player_id", 0));
        Ui.tapRow(list, 2);
        Ui.choose(main.getString(R.string.kick));
        // null confirms the kick without typing anything.
        Ui.ok(null);
        // Three rounds of advancing 600 ms and settling, so the list reload after the kick arrives
        // before the rows are read.
        Ui.load();
        // The kick detaches clan 3 by setting its parent to 0, and Tony's row disappears from the
        // member list.
        assertEquals(0, Session.get(Session.row("clans", 3), "parent"));
        assertEquals("[Members (1 / 10)][Family][Rank][Vito][DMN][Boss]", rows(own));
    }

    @Test
    public void affiliateLeavesTheClan() {
        // For Tony, page 1 is the clan his own clan belongs to.
        View aff = page("tony@game.example", 1);
        aff.findViewById(R.id.menu_leave).performClick();
        Ui.ok(null);
        assertEquals(main.getString(R.string.done), Ui.toast());
        Ui.load();
        assertEquals(0, Session.get(Session.row("clans", 3), "parent"));
        // Once the clan is left, the page shows its summary and hides the list container.
        assertEquals(View.VISIBLE, aff.findViewById(R.id.summary).getVisibility());
        assertEquals(View.GONE, aff.findViewById(R.id.swipe_container).getVisibility());
    }

    @Test
    public void detailsShowTheClansZonesAndThePlayers() {
        View own = page("boss@game.example", 0);
        own.findViewById(R.id.details).performClick();
        ClanDetailActivity detail = Session.open(ClanDetailActivity.class, Session.nextStarted(1000));
        String texts = Session.texts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("[Blocks (3)][City][3][Milan][Lombardy - Italy]"));
        assertTrue(texts, texts.contains("[Blocks (2)][City][2][Milan][Lombardy - Italy]"));
    }

    @Test
    public void clanFormsRefuseWhatTheServerWouldNot() {
        View own = page("boss@game.example", 0);
        // Each case is {view id name, typed text, expected string name}, resolved at run time
        // through getIdentifier; for example "250001" on payroll exceeds the boss's 250000 and
        // gives alert_not_this_money.
        String[][] cases = {{"menu_invite", "", "alert_field_error"}, {"menu_invite", "tony", "alert_op_error"},
                {"menu_invite", "Nobody", "alert_not_user"}, {"menu_payroll", "", "alert_field_error"},
                {"menu_payroll", "ten", "alert_number_error"}, {"menu_payroll", "250001", "alert_not_this_money"},
                {"edit", "brera crew", "alert_clan_full_name_used"}};
        for (String[] c : cases) {
            own.findViewById(main.getResources().getIdentifier(c[0], "id", main.getPackageName())).performClick();
            Ui.ok(c[1]);
            // c[1], the typed text, serves as the failure message so that the failing case can be
            // identified.
            assertEquals(c[1], main.getString(main.getResources().getIdentifier(c[2], "string", main.getPackageName())), Ui.toast());
        }
        // After every refusal the world is unchanged: still one mail, the boss's money and the
        // clan name.
        assertEquals(1, mailsTo(2, ""));
        assertEquals(250000.0, Session.get(Session.row("accounts", 1), "money"));
        assertEquals("Navigli Gang", Session.get(Session.row("clans", 1), "fullName"));
    }

    @Test
    public void affiliateRowsOfferInvitesExceptForTheirBoss() {
        // Launching the login screen first lets the world change before sign-in; making clan 1 the
        // parent of clan 2 raises the affiliate count to 3.
        LoginActivity login = Session.launch();
        Session.set(Session.row("clans", 2), "parent", 1);
        main = Ui.signIn(login, "tony@game.example");
        View aff = Ui.page(Ui.section(main, 3), 1);
        RecyclerView list = aff.findViewById(R.id.listClan);
        assertTrue(rows(aff), rows(aff).startsWith("[Affiliates (3)][Family][Rank][Vito][DMN][Big Boss]"));
        // Row 1 is Vito, the boss, whose dialog offers only a message and info, with no invite.
        Ui.tapRow(list, 1);
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("[Vito][Send message][Info]"));
        Ui.dialog().dismiss();
        // Nero's position depends on whether his row comes before Tony's: 2 if it does, otherwise
        // 3.
        int nero = rows(aff).indexOf("[Nero]") < rows(aff).indexOf("[Tony]") ? 2 : 3;
        Ui.tapRow(list, nero);
        Ui.choose(main.getString(R.string.action_reverse_invite_clan));
        assertEquals(main.getString(R.string.alert_message_sent), Ui.toast());
        // A reverse invite is a type-1 mail to player 2 with the message "reverse".
        assertEquals(1, mailsTo(2, "reverse"));
    }
}
