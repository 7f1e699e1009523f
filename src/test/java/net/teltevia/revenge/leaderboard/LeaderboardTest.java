/*
 * Opens leaderboards through the list screen and directly by the url and page extras that the list
 * sends. It then checks each board's title, counts and ranked rows, and the action menus on clan
 * and player rows. board signs in once per test into the main field and reuses that session for
 * every board the test opens. The tall "h3000dp" screen qualifier gives the lists room to lay out
 * all their rows before their texts are read.
 */
package net.teltevia.revenge.leaderboard;

import android.content.Intent;
import android.view.View;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.message.MessageWriteActivity;
import net.teltevia.revenge.player.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Leaderboards, from the toolbar icon: the list of boards, one board, and the actions on its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class LeaderboardTest {

    /**
     * JUnit makes a new instance for each test, so this session is shared only by the boards of
     * one test method.
     */
    private MainActivity main;

    /**
     * Asserts each part separately as a substring; the failure message shows the whole text for
     * comparison.
     */
    private static void has(String texts, String... parts) {
        for (String p : parts) assertTrue(p + " not in " + texts, texts.contains(p));
    }

    /** The board that LeaderListActivity opens for a url and page, after its load. */
    private LeaderboardActivity board(String url, String page) {
        // Signs in lazily on the first board of a test; later boards in the same test reuse this
        // session.
        if (main == null) main = Session.signIn();
        Intent intent = new Intent(main, LeaderboardActivity.class).putExtra("url", url).putExtra("page", page);
        LeaderboardActivity board = Session.open(LeaderboardActivity.class, intent);
        // Waits for the board's load before its rows are read.
        Screen.settle(board);
        return board;
    }

    private static String texts(LeaderboardActivity board) {
        // The title goes first, so one expected string can span the title and the first bracketed
        // list texts.
        return board.getTitle() + Session.texts(board.findViewById(R.id.listItem));
    }

    @Test
    public void chooseALeaderboard() {
        main = Session.signIn();
        main.findViewById(R.id.actionLeader).performClick();
        Intent next = Session.nextStarted(2000);
        assertEquals(LeaderListActivity.class.getName(), next.getComponent().getClassName());
        LeaderListActivity list = Session.open(LeaderListActivity.class, next);
        View rows = list.findViewById(R.id.listItem);
        // Each group must appear contiguously, in this order, in the list texts.
        has(Session.texts(rows), "[Clan points \"Global\"][Clan points \"Daily\"][Clan blocks \"Global\"][Clan blocks \"Italy\"]",
                "[Clan blocks \"Milan\"][Player blocks \"Global\"]", "[Players defeated \"Italy\"][Players defeated \"Milan\"]");
        Screen.tap(rows, "Players victories \"Italy\"");
        Intent open = Session.nextStarted(1000);
        assertEquals(LeaderboardActivity.class.getName(), open.getComponent().getClassName());
        // These url and page extras are the ones board() passes, so the direct opens in the other
        // tests match what this row sends.
        assertEquals("/leaderboard_user_win/", open.getStringExtra("url"));
        assertEquals("country", open.getStringExtra("page"));
    }

    @Test
    public void viewPlayersVictories() {
        // Rows read [rank][name][clan][board figure][other figure]: Nero has 3 wins and 4 defeats
        // here.
        has(texts(board("/leaderboard_user_win/", "country")), "Players victories \"Italy\"[Players (3 / 500)][Wins]",
                "[1.][Vito][Navigli Gang][6][2]", "[2.][Nero][Brera Crew][3][4]", "[3.][Tony][Navigli Gang][1][1]");
    }

    /** Each board ranks by its own figure: defeats first on the lose board, today's points, share of the city's blocks. */
    @Test
    public void boardsRankByTheirOwnFigure() {
        // On the defeats board the figures swap, so Nero reads [4][3] and ranks above Vito's
        // [2][6].
        has(texts(board("/leaderboard_user_lose/", "global")), "[Defeats]", "[1.][Nero][Brera Crew][4][3]", "[2.][Vito][Navigli Gang][2][6]");
        // clan points: Vito 5 + Tony 9 (affiliated) today, Nero 20; all time 60 and 55
        has(texts(board("/leaderboard_clan_point/", "daily")), "[Clans (2 / 500)][Points]", "[1.][Brera Crew][20][2.][Navigli Gang][14]");
        has(texts(board("/leaderboard_clan_point/", "global")), "[1.][Navigli Gang][60][2.][Brera Crew][55]");
        // Milan's 6 owned blocks: Nero 3, Vito 2, Tony 1
        has(texts(board("/leaderboard_user_zone/", "city")), "[Blocks]", "[1.][Nero][Brera Crew][3][50.00 %]",
                "[2.][Vito][Navigli Gang][2][33.33 %]", "[3.][Tony][Navigli Gang][1][16.67 %]");
        LeaderboardActivity clans = board("/leaderboard_clan_zone/", "country");
        // Both clans hold 3 blocks, 50.00 % each; the expected order lists Navigli Gang first.
        has(texts(clans), "[Clans (2 / 500)][Blocks]", "[1.][Navigli Gang][3][50.00 %][2.][Brera Crew][3][50.00 %]");
        // a clan row offers only the message to its boss
        Screen.tap(clans.findViewById(R.id.listItem), "Brera Crew");
        // The dialog shows only the clan name as its title and a single action.
        assertEquals("[Brera Crew][" + main.getString(R.string.action_send_message_to_boss) + "]", Session.dialogTexts());
        Screen.choose(main.getString(R.string.action_send_message_to_boss));
        Intent write = Session.nextStarted(1000);
        assertEquals(MessageWriteActivity.class.getName(), write.getComponent().getClassName());
        // The message is addressed to id 2, and its display name is the to_clan_boss text followed
        // by the clan name.
        assertEquals(2, write.getIntExtra("ToID", 0));
        assertEquals(main.getString(R.string.to_clan_boss) + " Brera Crew", write.getStringExtra("ToName"));
    }

    @Test
    public void actOnAPlayerRow() {
        LeaderboardActivity board = board("/leaderboard_user_win/", "global");
        View rows = board.findViewById(R.id.listItem);
        Screen.tap(rows, "Nero");
        // A player from another clan gets four actions: message, invite, reverse invite and info.
        assertEquals("[Nero][" + main.getString(R.string.action_send_message) + "][" + main.getString(R.string.action_invite_clan)
                + "][" + main.getString(R.string.action_reverse_invite_clan) + "][" + main.getString(R.string.info) + "]", Session.dialogTexts());
        Screen.choose(main.getString(R.string.action_invite_clan));
        Screen.settle(board);
        // The invite is answered with the message-sent toast once the board has settled.
        assertEquals(main.getString(R.string.alert_message_sent), Screen.toast());
        // Tony is in Vito's clan: no invite, no separate boss
        Screen.tap(rows, "Tony");
        assertEquals("[Tony][" + main.getString(R.string.action_send_message) + "][" + main.getString(R.string.info) + "]", Session.dialogTexts());
        Screen.choose(main.getString(R.string.action_send_message));
        Intent write = Session.nextStarted(1000);
        assertEquals(MessageWriteActivity.class.getName(), write.getComponent().getClassName());
        // The write screen is addressed by user id, 3 for Tony, under his plain name.
        assertEquals(3, write.getIntExtra("ToID", 0));
        assertEquals("Tony", write.getStringExtra("ToName"));
        // his own row does nothing
        Screen.dialog().dismiss();
        Screen.tap(rows, "Vito");
        assertFalse(Screen.dialog().isShowing());
    }
}
