/*
 * Drives the signed-in main screen against outside services and shared calls: the money and
 * stamina shop through the billing client, Play Games sign-in with achievement rewards and scores,
 * the paid info gate and opening a structure by type. Each test builds its screens through
 * MainScreen, taps views or calls the app object directly, then reads the result from the server's
 * world by reflection, from started intents or from toasts. Billing purchases and the Play Games
 * achievements and scores are static, so end() resets both before closing the screens, keeping one
 * test's state out of the next.
 */
package net.teltevia.revenge;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import net.teltevia.revenge.building.bank.BankActivity;
import net.teltevia.revenge.building.factory.FactoryActivity;
import net.teltevia.revenge.building.hq.HQActivity;
import net.teltevia.revenge.info.InfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import static net.teltevia.revenge.MainScreen.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Main screen jobs with outside services and shared calls: purchases, Play Games, the info gate, opening a structure. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServicesTest {
    /**
     * Set by each test; it stays null if a test fails before its screen is built, which end()
     * checks.
     */
    private MainScreen s;

    @After
    public void end() {
        // A static list: while it is null no purchase comes back paid, as the shop test expects,
        // and a list left here would pay the next test's shop taps.
        BillingClient.testPurchases = null;
        clearGames();
        if (s != null) s.close();
    }

    @Test
    public void shopDialogsListTheProductsAndAnUnpaidChoiceCreditsNothing() {
        s = MainScreen.signedIn();
        s.view(R.id.addMoney).performClick();
        // Each money product i is named "New money i" and priced €i.00, in the dialog's
        // "[name][price]" row form; tapping slot1 then picks one while no paid purchase is set.
        for (int i = 1; i <= 4; i++) assertTrue(Session.dialogTexts().contains("[New money " + i + "][€ " + i + ".00]"));
        MainScreen.tapDialog(R.id.slot1);
        s.view(R.id.addStamina).performClick();
        // Stamina products follow at €5.00 to €7.00 (i + 4), then one HP product at €8.00.
        for (int i = 1; i <= 3; i++) assertTrue(Session.dialogTexts().contains("[New sta " + i + "][€ " + (i + 4) + ".00]"));
        assertTrue(Session.dialogTexts().contains("[New hp 1][€ 8.00]"));
        MainScreen.tapDialog(R.id.slot2);
        // The extra settle lets any billing reply arrive; money stays at the seeded 250000.0 and
        // stamina at 40, so neither unpaid choice credited anything.
        Device.settle(800);
        assertEquals(250000.0, MainScreen.world("accounts", 1, "money"));
        assertEquals(40, MainScreen.world("accounts", 1, "stamina"));
    }

    @Test
    public void paidPurchaseCreditsTheMoneyOnTheServer() throws Exception {
        s = MainScreen.signedIn();
        // One paid purchase of new_money_1 (purchaseState 0) is what the billing client returns
        // for the next buy.
        BillingClient.testPurchases = Collections.singletonList(
                new Purchase("{\"productId\":\"new_money_1\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", ""));
        s.view(R.id.addMoney).performClick();
        MainScreen.tapDialog(R.id.slot1);
        // Waits up to 30 settles of 100 ms until the server's money leaves 250000.0; 250000 plus
        // the 10,000,000 this product adds gives the 10250000.0 asserted.
        for (int i = 0; i < 30 && (Double) MainScreen.world("accounts", 1, "money") == 250000.0; i++) Device.settle(100);
        assertEquals(10250000.0, MainScreen.world("accounts", 1, "money"));
        // The server is credited first; the toolbar shows the new balance only after a profile
        // pass brings it.
        s.profilePass();
        assertEquals("10,250,000.00 / 100,000,000.00", ((TextView) s.view(R.id.textMoney)).getText().toString());
    }

    @Test
    public void profilePassesNowAndThenOfferStaminaWhenItRunsOut() {
        s = MainScreen.launch();
        // Stamina is zeroed before sign-in, so the first profile the app reads has none left.
        MainScreen.setWorld("accounts", 1, "stamina", 0);
        s.signIn();
        // Runs up to 200 passes until any dialog shows; the one expected is the stamina shop,
        // whose rows include "New sta 1".
        for (int i = 0; i < 200 && Session.dialogTexts().isEmpty(); i++) {
            s.app.requestProfileInfo();
            Device.settle(150);
        }
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("[New sta 1]"));
    }

    @Test
    public void playGamesSignInRewardsAnAchievementWithAnItemAndSubmitsScores() {
        clearGames();
        s = MainScreen.signedIn();
        // menu4 opens a choice dialog whose first entry signs in to Play Games, seen in the toast
        // and the stored google_play preference.
        s.activity().findViewById(R.id.menu4).performClick();
        MainScreen.choose(0);
        assertEquals(s.app.getString(R.string.alert_googleapi), ShadowToast.getTextOfLatestToast());
        assertTrue((Boolean) s.app.getPreference("bool", "google_play", false));
        // next() takes the intent this option starts, so the next() calls below see only what the
        // Play Games entries start.
        s.option(1);
        next();
        s.app.setPending("leader1_pending");   // as a fight won on the map does
        int items = MainScreen.stockCount(1);
        s.profilePass();   // loads the unlocked achievements
        s.profilePass();   // then grants the pending ones
        // Granting the pending achievement adds exactly one stock row for player 1.
        assertEquals(items + 1, MainScreen.stockCount(1));
        s.activity().findViewById(R.id.menu4).performClick();
        // The second entry starts the achievements screen; its unlocked extra lists reward_01
        // alone.
        MainScreen.choose(1);
        assertEquals(Collections.singletonList("reward_01"), next().getStringArrayListExtra("unlocked"));
        s.activity().findViewById(R.id.menu4).performClick();
        // Once signed in, the first entry starts the leaderboard screen, carrying score 6 under
        // leaderboard_1.
        MainScreen.choose(0);
        assertEquals(6, next().getLongExtra("leaderboard_1", -1));
    }

    @Test
    public void achievementUnlockedOnAnotherPhoneGivesNoSecondItem() {
        clearGames();
        // reward_06 is already unlocked in Achievements, as if earned on another phone, and the
        // preferences say this phone's user had signed in with Play Games.
        Games.Achievements.unlock(null, "reward_06");
        Revenge app = (Revenge) RuntimeEnvironment.getApplication();
        app.setPreference("string", "username", "boss@game.example");
        app.setPreference("bool", "google_play", true);
        s = MainScreen.signedIn();
        // The share confirm is tapped and its started intent taken before the two passes.
        s.view(R.id.actionShare).performClick();
        MainScreen.tapDialog(R.id.ok);
        next();
        int items = MainScreen.stockCount(1);
        s.profilePass();
        s.profilePass();
        // No stock row is added and reward6_pending is not marked done.
        assertEquals(items, MainScreen.stockCount(1));
        assertFalse("still pending", s.app.isDone("reward6_pending"));
    }

    @Test
    public void infoGateOpensMatesAtOnceOthersAfterThePayConfirmAndNotWithoutMoney() {
        s = MainScreen.signedIn();
        // Player 3 with second argument 1 opens InfoActivity at once, with no dialog in between.
        s.app.dialogInfo(s.activity(), 3, 1, false);
        Intent info = next();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(3, info.getIntExtra("player_id", 0));
        // Player 2 with 2 and true first shows a pay dialog with the balance 250,000.00 and the
        // figure 1,000.00; confirming opens info with full_clan_zone set.
        s.app.dialogInfo(s.activity(), 2, 2, true);
        assertTrue(Session.dialogTexts().contains("250,000.00"));
        assertTrue(Session.dialogTexts().contains("1,000.00"));
        MainScreen.tapDialog(R.id.ok);
        info = next();
        assertEquals(2, info.getIntExtra("player_id", 0));
        assertTrue(info.getBooleanExtra("full_clan_zone", false));
        // Once the server balance drops to 500.0, below 1,000.00, and a pass brings it to the app,
        // confirming only toasts the no-money alert and starts nothing within 300 ms.
        MainScreen.setWorld("accounts", 1, "money", 500.0);
        s.profilePass();
        s.app.dialogInfo(s.activity(), 2, 2, false);
        MainScreen.tapDialog(R.id.ok);
        assertEquals(s.app.getString(R.string.alert_not_money), ShadowToast.getTextOfLatestToast());
        assertNull(Session.nextStarted(300));
    }

    @Test
    public void structureOpensTheScreenOfItsTypeAndAnUnknownTypeIsRefused() {
        s = MainScreen.signedIn();
        Class<?>[] screens = {HQActivity.class, BankActivity.class, FactoryActivity.class};
        // Types 1 to 3 map to the HQ, bank and factory screens through screens[type - 1]; each
        // gets the level, clan name, clan id and longitude as extras.
        for (int type = 1; type <= 3; type++) {
            s.app.openStructure(s.activity(), 1, "Navigli Gang", type, 2, 45.465, 9.188);
            Intent screen = next();
            assertEquals(screens[type - 1].getName(), screen.getComponent().getClassName());
            assertEquals(2, screen.getIntExtra("level", 0));
            assertEquals("Navigli Gang", screen.getStringExtra("clan"));
            assertEquals(1, screen.getIntExtra("st_clan_id", 0));
            assertEquals(9.188, screen.getDoubleExtra("lon", 0), 0);
        }
        // Type 4 has no screen: the app toasts the operation error and starts nothing.
        s.app.openStructure(s.activity(), 1, "Navigli Gang", 4, 2, 45.465, 9.188);
        assertEquals(s.app.getString(R.string.alert_op_error), ShadowToast.getTextOfLatestToast());
        assertNull(Session.nextStarted(300));
    }

    /** The Play Games stand-in keeps its achievements and scores for the process: start and end with none. */
    private static void clearGames() {
        ((Collection<?>) Session.get(Achievements.class, "unlocked")).clear();
        ((Map<?, ?>) Session.get(Leaderboards.class, "best")).clear();
    }
}
