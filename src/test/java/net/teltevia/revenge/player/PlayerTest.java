/*
 * Tests of the player screen, run on a 3000dp-tall screen configuration. open signs a player in,
 * stores the main activity for string lookups, and opens drawer section 4 through the Screen
 * helpers. has checks that every given part appears in the screen's joined texts. The tests cover
 * the character sheet, renaming, changing job, and the inventory's item dialogs: equipping and
 * unequipping, auction, breaking for money, normal and safe upgrades, and gifting. These go
 * through Screen.tap, choose, type, ok and settle, and then check the toast or the dialog and the
 * rebuilt rows.
 */
package net.teltevia.revenge.player;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.MainScreen;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The player screen (drawer section 4): character sheet, name, job and the inventory's actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class PlayerTest {

    private MainActivity main;

    private View open(String email) {
        main = Session.signIn(email, "secret");
        return Screen.section(main, 4);
    }

    private static void has(View screen, String... parts) {
        String texts = Session.texts(screen);
        // Each part is a substring of the joined "[...]" texts, and a failure message shows the
        // part and the whole text.
        for (String p : parts) assertTrue(p + " not in " + texts, texts.contains(p));
    }

    @Test
    public void characterSheetShowsLevelStatsAndGear() {
        View screen = open("boss@game.example");
        // AFR + HIT base 10/7/5/8; the bat (q2) adds STR 4+1 and CON 1
        has(screen, "[Vito]", "[Level 5][120 / 155]", "[Hitman]", "[STR][10 / ][15]", "[DEX][7 / ][7]",
                "[MND][5 / ][5]", "[CON][8 / ][9]");
        ListView rows = screen.findViewById(R.id.listStatus);
        // Tapping the first stat row opens a dialog with that stat's description.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(Session.dialogTexts().contains(main.getString(R.string.str_descr)));
    }

    @Test
    public void renameCharacter() {
        View screen = open("boss@game.example");
        screen.findViewById(R.id.edit).performClick();
        // Screen.type enters the new name in the rename dialog.
        Screen.type("Vitone");
        assertEquals(main.getString(R.string.done), Screen.toast());
        assertEquals("Vitone", ((TextView) screen.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Vitone", ((TextView) main.findViewById(R.id.textAccViewName)).getText().toString());
        // a name another player has is refused; the profile the server sends keeps the new one
        screen.findViewById(R.id.edit).performClick();
        Screen.type("Nero");
        assertEquals(main.getString(R.string.alert_name_used), Screen.toast());
        assertEquals("Vitone", ((TextView) screen.findViewById(R.id.nameText)).getText().toString());
        Revenge app = (Revenge) main.getApplication();
        app.requestProfileInfo();
        Device.settle(1500);
        assertEquals("Vitone", app.getPreference("string", "name", ""));
    }

    @Test
    public void changeJobRebuildsTheStats() {
        View screen = open("boss@game.example");
        Spinner jobs = screen.findViewById(R.id.jobs);
        // The loop selects the entry whose label equals the MED job string; if several match the
        // last one is kept, and if none match the selection does not change.
        for (int i = 0; i < jobs.getCount(); i++)
            if (jobs.getItemAtPosition(i).equals(main.getString(R.string.MED))) jobs.setSelection(i);
        Screen.settle(main);
        // AFR + MED, read back from the profile the server now sends
        has(screen, "[STR][7 / ][12]", "[DEX][6 / ][6]", "[MND][8 / ][8]", "[CON][9 / ][10]", "[Medic");
    }

    @Test
    public void inventoryListsEquippedAndFreeItems() {
        View screen = open("boss@game.example");
        // Both items count toward the 2 of 20 inventory slots, and the bat's "+1" is shown apart
        // from its quality.
        has(screen, "[2 / 20]", "[Equipped (1 / 6)][+1][Baseball Bat][STR][5][DEX][0][MND][0][CON][1][Left hand]",
                "[Not equipped (1)][Flat Cap][STR][0][DEX][1][MND][1][CON][1]");
    }

    @Test
    public void equipAndUnequip() {
        View screen = open("boss@game.example");
        Screen.tap(screen, "Flat Cap");
        Screen.choose(main.getString(R.string.equip_on_t));
        Screen.settle(main);
        // The cap goes to the Head slot, and the equipped count rises from 1 to 2 of 6.
        has(screen, "[Equipped (2 / 6)]", "[Flat Cap][STR][0][DEX][1][MND][1][CON][1][Head]");
        // a fresh screen reads the slots back from the server
        Screen.section(main, 6);
        screen = Screen.section(main, 4);
        // CON 10 is the base 8 plus 1 from the bat plus 1 from the cap.
        has(screen, "[Equipped (2 / 6)]", "[CON][8 / ][10]");
        Screen.tap(screen, "Baseball Bat");
        Screen.choose(main.getString(R.string.unequip));
        Screen.settle(main);
        // Without the bat, STR drops back from 15 to its base of 10.
        has(screen, "[Equipped (1 / 6)]", "[Not equipped (1)][+1][Baseball Bat]", "[STR][10 / ][10]");
    }

    @Test
    public void putOnAuctionAndWithdraw() {
        View screen = open("boss@game.example");
        Screen.tap(screen, "Flat Cap");
        Screen.choose(main.getString(R.string.sell_auction));
        // The price field accepts digits and a decimal point only.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                ((EditText) Screen.dialog().findViewById(R.id.inputField)).getInputType());
        // "1,500" is refused because of the comma, and no auction is made.
        Screen.type("1,500");
        assertEquals(main.getString(R.string.alert_number_error), Screen.toast());
        Screen.tap(screen, "Flat Cap");
        Screen.choose(main.getString(R.string.sell_auction));
        // The price 1500.5 is shown as "$ 1,500.50" in the on-sale row.
        Screen.type("1500.5");
        Screen.settle(main);
        assertEquals(main.getString(R.string.done), Screen.toast());
        has(screen, "[On sale (1)][Flat Cap][STR][0][DEX][1][MND][1][CON][1][$ 1,500.50]");
        Screen.tap(screen, "Flat Cap");
        // Tapping an item that is on sale asks whether to withdraw it, and OK returns it to the
        // free items.
        Screen.ok();
        Screen.settle(main);
        has(screen, "[Not equipped (1)][Flat Cap]");
        assertFalse(Session.texts(screen).contains("On sale"));
    }

    @Test
    public void breakItemForMoney() {
        View screen = open("boss@game.example");
        Screen.tap(screen, "Baseball Bat");
        Screen.choose(main.getString(R.string.change_to_money));
        // quality 2: UpgradePrice 1000 * (1) / 3
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("333.33"));
        Screen.ok();
        Screen.settle(main);
        assertEquals(main.getString(R.string.done), Screen.toast());
        // The broken bat frees a slot, 2 of 20 becomes 1 of 20, and STR loses its 5.
        has(screen, "[1 / 20]", "[STR][10 / ][10]");
        assertFalse(Session.texts(screen).contains("Baseball Bat"));
    }

    @Test
    public void upgradeItem() {
        View screen = open("boss@game.example");
        Screen.tap(screen, "Baseball Bat");
        Screen.choose(main.getString(R.string.upgrade_item));
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("from quality 2 for $ 2,000.00"));
        Screen.ok();
        Screen.settle(main);
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(main.getString(R.string.alert_item_upgrade)));
        // The bat now shows "+2" and STR 6, one more than its 5 before the upgrade.
        has(screen, "[+2][Baseball Bat][STR][6]");
    }

    /** A normal upgrade from quality 3 breaks the item (its break money comes back); a safe one never does. */
    @Test
    public void normalUpgradeFromQualityThreeBreaksSafeDoesNot() {
        View screen = open("boss@game.example");
        Screen.tap(screen, "Baseball Bat");
        Screen.choose(main.getString(R.string.upgrade_item_safe));
        // A safe upgrade from quality 2 costs $ 6,000.00, three times the $ 2,000.00 of the normal
        // one.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("from quality 2 for $ 6,000.00"));
        Screen.ok();
        Screen.settle(main);
        // The dialog with the upgrade's result is closed before the bat, now at quality 3, is
        // tapped again.
        Screen.dialog().findViewById(R.id.ok).performClick();
        Screen.tap(screen, "Baseball Bat");
        Screen.choose(main.getString(R.string.upgrade_item));
        Screen.ok();
        Screen.settle(main);
        // The failed upgrade names the money returned, $ 1,000.00, and the bat leaves the
        // inventory.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(main.getString(R.string.alert_item_broken, "$ 1,000.00")));
        assertFalse(Session.texts(screen).contains("Baseball Bat"));
    }

    @Test
    public void upgradeRefusedWithoutMoney() {
        View screen = open("boss@game.example");
        // Money is set to 5000, below the 6000 the safe upgrade costs, and the profile is fetched
        // again so the screen shows the new balance.
        MainScreen.setWorld("accounts", 1, "money", 5000.0);
        ((Revenge) main.getApplication()).requestProfileInfo();
        Device.settle(1500);
        Screen.tap(screen, "Baseball Bat");
        Screen.choose(main.getString(R.string.upgrade_item_safe));
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("You have $ 5,000.00. Safely upgrade this item from quality 2 for $ 6,000.00"));
        Screen.ok();
        // The refusal toast appears as soon as OK is tapped, before any settle, so no server call
        // is waited for.
        assertEquals(main.getString(R.string.alert_not_money), Screen.toast());
        Screen.settle(main);
        // The bat keeps its "+1" after the refused upgrade.
        has(screen, "[+1][Baseball Bat]");
    }

    @Test
    public void giftItemToPlayer() {
        View screen = open("boss@game.example");
        Screen.tap(screen, "Flat Cap");
        Screen.choose(main.getString(R.string.gift_to));
        Screen.type("Nobody");
        // An unknown name is refused with a toast, and the cap stays in the inventory for the
        // second try.
        assertEquals(main.getString(R.string.alert_not_user), Screen.toast());
        Screen.tap(screen, "Flat Cap");
        Screen.choose(main.getString(R.string.gift_to));
        Screen.type("Nero");
        Screen.settle(main);
        assertEquals(main.getString(R.string.done), Screen.toast());
        // The gifted cap leaves the inventory, which drops to 1 of 20.
        has(screen, "[1 / 20]");
        assertFalse(Session.texts(screen).contains("Flat Cap"));
    }
}
