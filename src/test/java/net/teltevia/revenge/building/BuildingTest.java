/*
 * Tests the buildings section, which is section 2 of the main screen. It covers the structure
 * lists on each page, the row menu that moves the map, upgrades limited by money and by the HQ
 * level, and the intents that open the bank and the factory. It also opens the HQ screen straight
 * through the application. ROWS is the list for the boss's clan and is reused for Tony's second
 * page and for the HQ screen. Rows are counted by adapter position with the headers included, so
 * in ROWS position 1 is the HQ, 3 the bank and 5 the factory.
 */
package net.teltevia.revenge.building;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.building.bank.BankActivity;
import net.teltevia.revenge.building.factory.FactoryActivity;
import net.teltevia.revenge.building.hq.HQActivity;
import net.teltevia.revenge.clan.Ui;
import net.teltevia.revenge.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BuildingTest {

    // the boss's clan: HQ Lv. 2, bank Lv. 1, factory Lv. 1, listed by the server in that order
    static final String ROWS = "[Headquarters (1)][Headquarters Lv. 2][Milan - Lombardy - Italy][Banks (1)][Bank Lv. 1][Milan - Lombardy - Italy]"
            + "[Factories (1)][Factory Lv. 1][Milan - Lombardy - Italy]";

    /**
     * Set by each test's sign-in, so that helpers can read strings and the application from it.
     */
    private MainActivity main;

    private RecyclerView list(Fragment buildings, int page) {
        return Ui.page(buildings, page).findViewById(R.id.listItem);
    }

    /**
     * Signs in the seeded boss and returns page 0, the list of the boss's own clan.
     */
    private RecyclerView ownList() {
        main = Session.signIn();
        return list(Ui.section(main, 2), 0);
    }

    @Test
    public void listsOwnStructuresUnderTheirKindsHeaders() {
        main = Session.signIn("tony@game.example", "secret");
        Fragment buildings = Ui.section(main, 2);
        // Tony's own clan has only a factory; his page 1 lists the boss's clan.
        assertEquals("[Factories (1)][Factory Lv. 1][Milan - Lombardy - Italy]", Ui.rows(list(buildings, 0)));
        assertEquals(ROWS, Ui.rows(list(buildings, 1)));
        // The second page hides its summary view.
        assertEquals(View.GONE, Ui.page(buildings, 1).findViewById(R.id.summary).getVisibility());
    }

    @Test
    public void goesToAStructureOnTheMap() {
        RecyclerView list = ownList();
        Ui.tapRow(list, 3);
        Ui.choose(main.getString(R.string.goto_pos_city));
        Revenge app = (Revenge) main.getApplication();
        // Choosing the go-to entry stores the bank's coordinates as the player's map position,
        // saved as strings.
        assertEquals("45.466", app.getPreference("string", "user_pos_lat", ""));
        assertEquals("9.1854", app.getPreference("string", "user_pos_lon", ""));
        // The main drawer then selects item 1.
        assertEquals(1, ((ListView) main.findViewById(R.id.list_drawer)).getCheckedItemPosition());
    }

    @Test
    public void upgradesAStructureUntilTheHqLevel() {
        LoginActivity login = Session.launch();
        // The boss gets 5,000,000 after launch's reseed and before sign-in, which is enough for
        // the 2,020,000.00 upgrade to level 2.
        Session.set(Session.row("accounts", 1), "money", 5000000.0);
        main = Ui.signIn(login, "boss@game.example");
        Fragment buildings = Ui.section(main, 2);
        Ui.tapRow(list(buildings, 0), 3);
        // The menu label ends with the target level, so it is built from the string plus " 2".
        Ui.choose(main.getString(R.string.action_upgrade_build2) + " 2");
        // The confirmation dialog shows the cost before OK.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("2,020,000.00"));
        Ui.ok(null);
        Ui.load();
        assertEquals(2, Session.get(Ui.structure(2, 1), "level"));
        assertTrue(Ui.rows(list(buildings, 0)), Ui.rows(list(buildings, 0)).contains("[Bank Lv. 2]"));
        Ui.tapRow(list(buildings, 0), 3);
        // Level 3 would go above the HQ's level 2, so it is refused with the HQ-level alert and
        // the bank stays at 2.
        Ui.choose(main.getString(R.string.action_upgrade_build2) + " 3");
        Ui.ok(null);
        assertEquals(main.getString(R.string.alert_hq_level), Ui.toast());
        assertEquals(2, Session.get(Ui.structure(2, 1), "level"));
    }

    @Test
    public void upgradeWithoutTheMoneyAsksNothingOfTheServer() {
        RecyclerView list = ownList();
        // Row 1 is the HQ. Without the extra money the boss cannot pay for its upgrade, so the
        // alert shows and the HQ stays at level 2.
        Ui.tapRow(list, 1);
        Ui.choose(main.getString(R.string.action_upgrade_build1));
        Ui.ok(null);
        assertEquals(main.getString(R.string.alert_not_money), Ui.toast());
        assertEquals(2, Session.get(Ui.structure(1, 1), "level"));
    }

    @Test
    public void opensTheBankAndTheFactory() {
        RecyclerView list = ownList();
        Ui.tapRow(list, 3);
        Ui.choose(main.getString(R.string.action_work_build2));
        Intent bank = Session.nextStarted(1000);
        // The bank's intent carries the clan's name, its id and the structure's coordinates;
        // doubles are compared within 1e-9.
        assertEquals(BankActivity.class.getName(), bank.getComponent().getClassName());
        assertEquals("Navigli Gang", bank.getStringExtra("clan"));
        assertEquals(1, bank.getExtras().getInt("st_clan_id"));
        assertEquals(45.466, bank.getExtras().getDouble("lat"), 1e-9);
        Ui.tapRow(list, 5);
        Ui.choose(main.getString(R.string.action_work_build3));
        Intent factory = Session.nextStarted(1000);
        assertEquals(FactoryActivity.class.getName(), factory.getComponent().getClassName());
        // The factory's intent carries its own longitude in the same extras.
        assertEquals(9.1854, factory.getExtras().getDouble("lon"), 1e-9);
    }

    @Test
    public void hqScreenListsAClansStructures() {
        main = Session.signIn();
        ((Revenge) main.getApplication()).openStructure(main, 1, "Navigli Gang", 1, 2, 45.467, 9.1854);
        HQActivity hq = Session.open(HQActivity.class, Session.nextStarted(1000));
        Ui.load();
        assertEquals("HQ Lv. 2 - Navigli Gang", hq.getTitle().toString());
        // The HQ screen lists the clan's structures under the same headers and in the same order
        // as the buildings page.
        assertEquals(ROWS, Ui.rows((RecyclerView) hq.findViewById(R.id.listItem)));
    }
}
