/*
 * Tests attacks launched from the map: winning and losing fights, refusals, buying a free cell,
 * and hitting a rival bank. Each test signs in through MapScreen and opens the map, often waiting
 * for the first cell poll. It then taps or long-presses cells by their north-west corner and reads
 * dialogs, toasts and the server world's cells, accounts and structures. Server rows are changed
 * by reflection between steps. A changed hp, stamina or money only reaches the app's own checks
 * after profilePass copies the account into its preferences. Pausing the main activity freezes the
 * app's copy of a cell, so the server's own refusals can be reached.
 */
package net.teltevia.revenge.map;

import android.content.Intent;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.fight.FightActivity;
import net.teltevia.revenge.leaderboard.LeaderboardActivity;
import net.teltevia.revenge.player.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import static net.teltevia.revenge.map.MapScreen.cell;
import static net.teltevia.revenge.Session.get;
import static net.teltevia.revenge.Session.set;
import static net.teltevia.revenge.map.MapScreen.toast;
import static net.teltevia.revenge.map.MapScreen.world;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Attacking cells and banks, buying a free cell (jobs 4, 5, 6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAttackTest {
    /**
     * Kept so tearDown can close whatever a test opened; it stays null when signing in throws
     * before the assignment.
     */
    private MapScreen m;

    @After
    public void tearDown() {
        // Closing stops the screens' polls, so they cannot run on into the next test.
        if (m != null) m.close();
    }

    @Test
    public void attackingARivalCellWinsItAndSeeFightOpensTheReplay() {
        // Waiting for the poll means the app has stored this cell's owner before the tap.
        m = MapScreen.opened().polled();
        m.tapCell(45.467, 9.1868);
        m.action("Attack");
        String result = Session.dialogTexts();
        assertTrue(result, result.startsWith("[" + m.string(R.string.win) + "]") && result.contains("[10]"));
        // On the server the cell now belongs to account 1, the signed-in boss.
        assertEquals(1, get(cell(45.467, 9.1868), "userId"));
        MapScreen.tapDialog(R.id.cancel);       // see fight
        Intent replay = MapScreen.started();
        assertEquals(FightActivity.class.getName(), replay.getComponent().getClassName());
        FightActivity fight = Session.open(FightActivity.class, replay);
        // The clock is moved on and queued work is run, so the replay has filled in its names and
        // stats before they are read.
        Device.advance(600);
        Device.settle(500);
        assertEquals("[Vito]", Session.texts(fight.findViewById(R.id.attName)));
        assertEquals("[Nero]", Session.texts(fight.findViewById(R.id.defName)));
        // as the character sheet adds them: AFR + HIT 10/7/5/8 and the worn bat (q2) 5/0/0/1; the flat cap in the bag adds nothing
        assertEquals("[15  /  7  /  5  /  9]", Session.texts(fight.findViewById(R.id.attTextStats)));
        // each side's clan points: Navigli Gang 14 + 3 today, Brera Crew 20 + 1
        LeaderboardActivity board = Session.open(LeaderboardActivity.class, new Intent(fight, LeaderboardActivity.class)
                .putExtra("url", "/leaderboard_clan_point/").putExtra("page", "daily"));
        // The board is read once it settles, and the higher daily total comes first: 21 ahead of
        // 17.
        String rows = Session.texts(Screen.settle(board).findViewById(R.id.listItem));
        assertTrue(rows, rows.contains("[1.][Brera Crew][21][2.][Navigli Gang][17]"));
    }

    @Test
    public void aLongPressAttacksAtOnceAndAStrongerNpcGangWins() {
        // No poll is awaited here, and the long press starts the fight at once without showing the
        // action menu.
        m = MapScreen.opened();
        m.longPressCell(45.467, 9.1896);        // free, value 5
        String result = Session.dialogTexts();
        assertTrue(result, result.startsWith("[" + m.string(R.string.lose) + "]") && result.contains(m.string(R.string.sugg_npc)));
        // A lost fight leaves the cell unowned on the server.
        assertEquals(0, get(cell(45.467, 9.1896), "userId"));
    }

    @Test
    public void theAppRefusesOwnFriendLockedProtectedAndOutOfStrengthAttacks() {
        m = MapScreen.opened().polled();
        m.longPressCell(45.466, 9.1896);        // mine
        // A cell of the player's own and a clan mate's cell get the same refusal.
        assertEquals(m.string(R.string.alert_your_cell), toast());
        m.longPressCell(45.464, 9.1882);        // Tony's, in my clan
        assertEquals(m.string(R.string.alert_your_cell), toast());
        m.longPressCell(45.464, 9.1854);
        assertEquals(m.string(R.string.alert_cell_busy), toast());
        m.longPressCell(45.464, 9.1868);
        assertEquals(m.string(R.string.alert_protection), toast());
        set(world("accounts", 1), "hp", 0);
        // The hp change only reaches the app through this profile pass, and the app's check then
        // reads it.
        m.profilePass();
        m.longPressCell(45.465, 9.1882);        // an NPC gang's: needs hp and stamina
        assertEquals(m.string(R.string.alert_not_hp), toast());
        set(world("accounts", 1), "hp", -1);
        set(world("accounts", 1), "stamina", 0);
        m.profilePass();
        // Hp is back to -1 and stamina is zeroed, so this refusal comes from stamina alone.
        m.longPressCell(45.465, 9.1882);
        assertEquals(m.string(R.string.alert_not_stamina), toast());
        // The refused attacks on the NPC gang's cell left no cell entry on the server.
        assertEquals(null, cell(45.465, 9.1882));
    }

    @Test
    public void theServersRefusalsAreShown() {
        m = MapScreen.opened().polled();
        // This is the server's own row, so the set() calls below change the very cell the server
        // checks.
        Object nero = cell(45.467, 9.1868);
        m.tapCell(45.467, 9.1868);
        m.main.pause();                         // stops the 10 s cell poll: the app keeps the cell as it saw it
        set(world("accounts", 1), "hp", 0);
        // No profile pass ran after hp was zeroed, so the app's check passes and it is the server
        // that refuses.
        m.action("Attack");
        assertEquals(m.string(R.string.alert_cant_attack_check_status), toast());
        set(world("accounts", 1), "hp", -1);
        ((Map<Object, Object>) get(world("map"), "locks")).put(2, Cell.getKey(45.467, 9.1868));
        // A lock stored under key 2 for this cell's key makes the server answer busy.
        m.action("Attack");
        assertEquals(m.string(R.string.alert_cell_busy), toast());
        ((Map<?, ?>) get(world("map"), "locks")).clear();
        set(nero, "userId", 3);                 // taken by Tony since the last poll
        m.action("Attack");
        // The app's stale owner no longer matches the server's, so the player is told to wait for
        // a refresh.
        assertEquals(m.string(R.string.alert_wait_refresh), toast());
        set(nero, "userId", 2);
        set(world("clans", 1), "parent", 2);    // my clan joined Nero's
        // Once clan 1's parent is 2, the server treats the rival's cell as friendly.
        m.action("Attack");
        assertEquals(m.string(R.string.alert_your_cell), toast());
        set(world("clans", 1), "parent", 0);
        set(nero, "protectedUntil", System.currentTimeMillis() / 1000 + 600);
        // protectedUntil is in epoch seconds, so now plus 600 keeps the cell protected for ten
        // minutes.
        m.action("Attack");
        assertEquals(m.string(R.string.alert_protection), toast());
        // None of the five attempts changed the owner.
        assertEquals(2, get(nero, "userId"));
    }

    @Test
    public void outsideThePlayableZonesNoAttack() {
        m = MapScreen.signIn();
        m.app.setPreference("string", "loc_city", "Bergamo");     // the town the player was last seen in
        ((List<?>) get(world("map"), "zones")).clear();
        // The map is opened only after the zones list is emptied and the last-seen town is set
        // elsewhere, so Milan lies outside every playable zone.
        m.open().polled();
        m.tapCell(45.467, 9.1868);
        assertFalse(m.actions().contains("Attack"));
        m.longPressCell(45.467, 9.1868);
        assertEquals(m.string(R.string.alert_cell_not_attack), toast());
    }

    @Test
    public void aFreeCellIsBoughtAfterTheSaleOfferButNotWithoutMoney() {
        m = MapScreen.opened();
        set(world("accounts", 1), "money", 100.0);
        // Money of 100 reaches the app's preferences, so the sale offer is still shown but
        // confirming it fails.
        m.profilePass();
        m.tapCell(45.466, 9.1868);              // free, value 3: 3 x 5000
        m.action("Attack");
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(m.string(R.string.message_zone_buy, "$ 15,000.00")));
        MapScreen.tapDialog(R.id.ok);
        // The purchase is refused for lack of money before the server changes anything.
        assertEquals(m.string(R.string.alert_not_money), toast());
        set(world("accounts", 1), "money", 250000.0);
        m.profilePass();
        // The cell is still selected, so the action runs again without a new tap.
        m.action("Attack");
        MapScreen.tapDialog(R.id.ok);
        assertEquals(m.string(R.string.done_wait), toast());
        assertEquals(1, get(cell(45.466, 9.1868), "userId"));
        // The server account is charged the price: 250,000 − 15,000 = 235,000.
        assertEquals(235000.0, (Double) get(world("accounts", 1), "money"), 0.001);
    }

    @Test
    public void attackingARivalBankDamagesItAndTooSoonAgainIsRefused() {
        m = MapScreen.opened().polled();
        m.tapCell(45.467, 9.1882);              // Nero's bank, level 2
        m.action("Attack");
        String result = Session.dialogTexts();
        assertTrue(result, result.startsWith("[" + m.string(R.string.win) + "]") && result.contains("[100 / 200]"));
        // The 100 in the dialog matches the bank's server hp after the hit.
        assertEquals(100, get(MapScreen.structure(45.467, 9.1882), "hp"));
        MapScreen.tapDialog(R.id.ok);
        m.action("Attack");
        // A second attack straight after the first is refused on timing.
        assertEquals(m.string(R.string.alert_st_time_error), toast());
    }
}
