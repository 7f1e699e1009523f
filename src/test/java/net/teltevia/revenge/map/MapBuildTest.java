/*
 * Tests structures on the map: building on an owned cell, upgrading, opening a structure's screen,
 * and collecting the daily revenue. Each test works through cell taps and menu labels, confirms
 * dialogs, and then checks toasts, started intents and the server's structures, cells and account
 * money. profilePass pushes server money changes into the app. Pausing the activity keeps the
 * app's cached structure level, so the server's stale-level refusal can be reached.
 */
package net.teltevia.revenge.map;

import android.content.Intent;
import android.view.View;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.building.bank.BankActivity;
import net.teltevia.revenge.building.hq.HQActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static net.teltevia.revenge.map.MapScreen.cell;
import static net.teltevia.revenge.Session.get;
import static net.teltevia.revenge.Session.set;
import static net.teltevia.revenge.map.MapScreen.structure;
import static net.teltevia.revenge.map.MapScreen.toast;
import static net.teltevia.revenge.map.MapScreen.world;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Building, upgrading and opening structures, collecting the revenue (jobs 7, 8, 9, 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapBuildTest {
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
    public void aBankIsBuiltOnMyCellButASecondHeadquartersIsRefused() {
        m = MapScreen.opened().polled();
        m.tapCell(45.466, 9.1896);
        m.action("Build");
        // The clan already has headquarters at another cell, so this choice ends in the
        // alert_hq_created toast rather than a new building.
        MapScreen.choose(m.string(R.string.hq));
        MapScreen.tapDialog(R.id.ok);
        assertEquals(m.string(R.string.alert_hq_created), toast());
        m.action("Build");
        MapScreen.choose(m.string(R.string.bank));
        // The offer names the structure type, the city and a price of 20,000.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(m.string(R.string.message_structure, "bank", "Milan", "$ 20,000.00")));
        MapScreen.tapDialog(R.id.ok);
        assertEquals(m.string(R.string.done_wait), toast());
        // Structures are keyed by the same Cell.getKey as cells, and after building the cell entry
        // is gone.
        Object bank = structure(45.466, 9.1896);
        assertEquals(2, get(bank, "type"));
        assertEquals(1, get(bank, "clanId"));
        assertNull(cell(45.466, 9.1896));
        // The account is charged the bank's price: 250,000 − 20,000 = 230,000.
        assertEquals(230000.0, (Double) get(world("accounts", 1), "money"), 0.001);
    }

    @Test
    public void aStructureIsUpgradedWhenMoneyCoversThePriceAndNotFromAStaleLevel() {
        m = MapScreen.opened().polled();
        m.tapCell(45.466, 9.1854);              // my bank, level 1
        m.main.pause();                         // stops the 10 s cell poll: the app keeps level 1
        m.action("Upgrade bank to Lv. 2");
        // The dialog's first amount equals the 250,000 balance, which is below the 2,020,000
        // charged, so confirming fails.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(m.string(R.string.message_upgrade_build, "$ 250,000.00", "2", "$ 2,020,000.00")));
        MapScreen.tapDialog(R.id.ok);
        assertEquals(m.string(R.string.alert_not_money), toast());
        set(world("accounts", 1), "money", 3000000.0);
        // The new 3,000,000 is synced into the app before the retry.
        m.profilePass();
        m.action("Upgrade bank to Lv. 2");
        MapScreen.tapDialog(R.id.ok);
        assertEquals(m.string(R.string.done_wait), toast());
        assertEquals(2, get(structure(45.466, 9.1854), "level"));
        // The account is charged the upgrade: 3,000,000 − 2,020,000 = 980,000.
        assertEquals(980000.0, (Double) get(world("accounts", 1), "money"), 0.001);
        // The label is the same again because the app still holds level 1 while the server has
        // level 2, so the server asks for a refresh.
        m.action("Upgrade bank to Lv. 2");
        MapScreen.tapDialog(R.id.ok);
        assertEquals(m.string(R.string.alert_wait_refresh), toast());
    }

    @Test
    public void aStructureOpensFromItsCell() {
        m = MapScreen.opened().polled();
        m.tapCell(45.467, 9.1854);              // my HQ, level 2
        m.action("Open headquarters");
        Intent hq = MapScreen.started();
        assertEquals(HQActivity.class.getName(), hq.getComponent().getClassName());
        // The headquarters screen receives the level, the clan name, the clan id and the cell's
        // corner as extras.
        assertEquals(2, hq.getIntExtra("level", 0));
        assertEquals("Navigli Gang", hq.getStringExtra("clan"));
        assertEquals(1, hq.getIntExtra("st_clan_id", 0));
        assertEquals(45.467, hq.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(9.1854, hq.getDoubleExtra("lon", 0), 1e-9);
        m.longPressCell(45.467, 9.1882);        // attacking the rival's bank by a long press opens it
        Intent bank = MapScreen.started();
        assertEquals(BankActivity.class.getName(), bank.getComponent().getClassName());
        // The bank opens for its owning clan, id 2.
        assertEquals(2, bank.getIntExtra("st_clan_id", 0));
    }

    @Test
    public void theDailyRevenueIsCollectedOnce() {
        m = MapScreen.opened();
        // The revenue button only appears after a profile pass.
        m.profilePass();
        View revenue = m.root().findViewById(R.id.revenue);
        assertEquals(View.VISIBLE, revenue.getVisibility());
        revenue.performClick();
        // The longer settle covers the collect request and its dialog.
        Device.settle(1500);
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(m.string(R.string.message_revenue, "$ 1,000.00")));
        assertEquals(View.GONE, revenue.getVisibility());
        // The revenue is added to the account: 250,000 + 1,000 = 251,000.
        assertEquals(251000.0, (Double) get(world("accounts", 1), "money"), 0.001);
        // A later pass keeps the button hidden, so the revenue cannot be collected twice.
        m.profilePass();
        assertEquals(View.GONE, revenue.getVisibility());
    }
}
