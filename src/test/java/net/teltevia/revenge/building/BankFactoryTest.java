package net.teltevia.revenge.building;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.building.bank.BankActivity;
import net.teltevia.revenge.building.factory.FactoryActivity;
import net.teltevia.revenge.building.factory.FactoryFragment1;
import net.teltevia.revenge.building.factory.FactoryFragment2;
import net.teltevia.revenge.clan.Ui;
import net.teltevia.revenge.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BankFactoryTest {

    /**
     * The main screen from the last sign-in, set by open.
     */
    private MainActivity main;

    /** Signs in, taps the row of the buildings page and its "open" entry; the screen it starts, loaded. */
    private <T extends Activity> T open(LoginActivity login, String email, int page, int row, Class<T> type, int action) {
        main = Ui.signIn(login, email);
        Ui.tapRow((RecyclerView) Ui.page(Ui.section(main, 2), page).findViewById(R.id.listItem), row);
        Ui.choose(main.getString(action));
        // Waits up to one second for the activity that the menu choice starts; nextStarted gives
        // null if none starts in that time.
        T screen = Session.open(type, Session.nextStarted(1000));
        Ui.load();
        return screen;
    }

    /**
     * The factory screen shows its work tab and its shop tab as separate fragments, so each one's
     * view is found by its class.
     */
    private static View tab(AppCompatActivity screen, Class<? extends Fragment> type) {
        // The first attached fragment of that class is used; if there is none, the test fails with
        // an AssertionError that names the class.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type);
    }

    @Test
    public void bossEmptiesTheBankOnceADay() {
        // On the boss's own page, row 3 is the bank (row 0 is the HQ header, 1 the HQ, 2 the banks
        // header), and the work-build2 entry opens it.
        BankActivity bank = open(Session.launch(), "boss@game.example", 0, 3, BankActivity.class, R.string.action_work_build2);
        assertEquals("Bank Lv. 1 - Navigli Gang", bank.getTitle().toString());
        assertEquals("12,000.00", Ui.text(bank.getWindow().getDecorView(), R.id.textMoney));
        assertEquals("100 / 100", Ui.text(bank.getWindow().getDecorView(), R.id.textHp));
        // "- 0h" means there is nothing left to wait, so the withdrawal may go ahead.
        assertEquals("- 0h", Ui.text(bank.getWindow().getDecorView(), R.id.textNextWithdraw));
        bank.findViewById(R.id.btnWork).performClick();
        Ui.load();
        // The 12,000 in the bank is added to the boss's account row, key 1, which gives 262,000.0.
        assertEquals(262000.0, Session.get(Session.row("accounts", 1), "money"));
        assertEquals("0.00", Ui.text(bank.getWindow().getDecorView(), R.id.textMoney));
        // The bank now shows 0.00 and a 24-hour wait.
        assertEquals("- 24h", Ui.text(bank.getWindow().getDecorView(), R.id.textNextWithdraw));
        // A second tap inside the 24 hours is refused with the time error toast.
        bank.findViewById(R.id.btnWork).performClick();
        Device.settle(1500);
        assertEquals(bank.getString(R.string.alert_bank_time_error), Ui.toast());
    }

    @Test
    public void onlyTheOwnerSeesTheWithdrawButton() {
        // Tony's page 1 lists the boss's clan, so row 3 there is the same bank, which Tony does
        // not own.
        BankActivity bank = open(Session.launch(), "tony@game.example", 1, 3, BankActivity.class, R.string.action_work_build2);
        assertEquals("12,000.00", Ui.text(bank.getWindow().getDecorView(), R.id.textMoney));
        // A non-owner still sees the balance, but the withdraw button is GONE.
        assertEquals(View.GONE, bank.findViewById(R.id.btnWork).getVisibility());
    }

    @Test
    public void bossPricesAMaterialAndABuyerBuysIt() {
        FactoryActivity factory = open(Session.launch(), "boss@game.example", 0, 5, FactoryActivity.class, R.string.action_work_build3);
        // work is the factory's info tab and shop is its list of materials.
        View work = tab(factory, FactoryFragment1.class), shop = tab(factory, FactoryFragment2.class);
        assertEquals("1", Ui.text(work, R.id.textLevel));
        assertEquals("0", Ui.text(work, R.id.textNumAccess));
        RecyclerView mats = shop.findViewById(R.id.listData);
        // The row shows the material's name and the factory's stock of 5. The rows are also the
        // failure message, so a mismatch prints them.
        assertTrue(Ui.rows(mats), Ui.rows(mats).contains("[" + factory.getString(R.string.mat1) + "][5]"));
        Ui.tapRow(mats, 1);
        Ui.ok(".");     // not a number: refused with a message, so the row is tapped again
        assertEquals(factory.getString(R.string.alert_number_error), Ui.toast());
        Ui.tapRow(mats, 1);
        Ui.ok("25");
        Ui.load();
        // The price is stored at index 0, the first material, of the factory's prices array.
        assertEquals(25.0, ((double[]) Session.get(Ui.structure(3, 1), "prices"))[0], 0);
        Ui.tapRow(mats, 1);
        Ui.choose(factory.getString(R.string.title_buy));
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).setValue(2);
        Ui.ok(null);
        assertEquals(factory.getString(R.string.alert_mat_buyed), Ui.toast());
        Ui.load();
        // The factory's stock of the first material falls by the 2 bought, from 5 to 3.
        assertEquals(3, ((int[]) Session.get(Ui.structure(3, 1), "mats"))[0]);
        assertEquals(5, ((int[]) Session.get(Session.row("accounts", 1), "mats"))[0]);
        // The row now shows the price of 25.00 next to the stock that is left.
        assertTrue(Ui.rows(mats), Ui.rows(mats).contains("[" + factory.getString(R.string.mat1) + "][$ 25.00][3]"));
        // The sale raises the factory's access counter from 0 to 1.
        assertEquals("1", Ui.text(work, R.id.textNumAccess));
    }

    @Test
    public void aFactoryWithoutHqIsClosed() {
        LoginActivity login = Session.launch();
        ((int[]) Session.get(Ui.structure(3, 3), "mats"))[0] = 4;
        ((double[]) Session.get(Ui.structure(3, 3), "prices"))[0] = 10;
        FactoryActivity factory = open(login, "tony@game.example", 0, 1, FactoryActivity.class, R.string.action_work_build3);
        // Tony's page 0, row 1, is his clan's factory; with no HQ, its description says it is
        // closed.
        assertEquals("Closed: the clan has no HQ.", Ui.text(tab(factory, FactoryFragment1.class), R.id.textDescr));
        Ui.tapRow((RecyclerView) tab(factory, FactoryFragment2.class).findViewById(R.id.listData), 1);
        // Tapping a material of a closed factory shows no dialog.
        assertEquals("", Session.dialogTexts());
    }
}
