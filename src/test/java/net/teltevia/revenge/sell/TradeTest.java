/*
 * Signs a player in, opens drawer section 7 and finds the auction or shop page among the child
 * fragments of the fragment tagged "current". It then taps rows, confirms dialogs and checks
 * toasts, the money preference and the inventory in drawer section 4. Row texts are matched as the
 * bracketed strings from Session.texts, and the h3000dp qualifier gives a very tall screen to lay
 * the lists out on.
 */
package net.teltevia.revenge.sell;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.player.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trade screen (drawer section 7): the city's auction and the shop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class TradeTest {

    /**
     * Set by page(email, type), which signs in; page(type) and the section calls read it, so a
     * test must call page(email, type) first.
     */
    private MainActivity main;

    /** Opens the trade screen as the player and returns its page of the given class. */
    private View page(String email, Class<? extends Fragment> type) {
        main = Session.signIn(email, "secret");
        Screen.section(main, 7);
        return page(type);
    }

    private View page(Class<? extends Fragment> type) {
        Fragment trade = main.getSupportFragmentManager().findFragmentByTag("current");
        // The first child fragment of the requested class supplies the page's view; if none is
        // present, the test fails with the class name.
        for (Fragment f : trade.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void has(String texts, String... parts) {
        // Each part is matched as a substring, so a prefix such as "[Bazooka" also matches a
        // longer label.
        for (String p : parts) assertTrue(p + " not in " + texts, texts.contains(p));
    }

    @Test
    public void browseTheCityAuction() {
        View auction = page("boss@game.example", AuctionFragment.class);
        has(Session.texts(auction), "[Body (1)]", "[Leather Jacket][STR][0][DEX][1][MND][0][CON][3][$ 120,000.00]");
    }

    @Test
    public void buyAtAuction() {
        View auction = page("boss@game.example", AuctionFragment.class);
        Screen.tap(auction, "Leather Jacket");
        // 250,000 on hand against the 120,000 price; after OK, the jacket leaves the auction and
        // the inventory count reads 3 / 20.
        has(Session.dialogTexts(), "You have $ 250,000.00. Buy for $ 120,000.00?");
        Screen.ok();
        Screen.settle(main);
        assertEquals(main.getString(R.string.done), Screen.toast());
        assertFalse(Session.texts(auction).contains("Leather Jacket"));
        has(Session.texts(Screen.section(main, 4)), "[3 / 20]", "[Leather Jacket]");
    }

    /** Tony's 100,000 do not reach the jacket; the shop refuses when his inventory has no room. */
    @Test
    public void buyingRefusedWithoutMoneyOrRoom() {
        View auction = page("tony@game.example", AuctionFragment.class);
        Screen.tap(auction, "Leather Jacket");
        assertEquals(main.getString(R.string.alert_not_money), Screen.toast());
        // Lacking money, no confirmation dialog opens at all, so the dialog text stays empty.
        assertEquals("", Session.dialogTexts());
        // Setting the server's maxItems to 0 leaves no room, so the shop buy that follows is
        // refused with the stock-full toast.
        Session.set(GameServer.world(), "maxItems", 0);
        Screen.tap(page(ShopFragment.class), "Flat Cap");
        Screen.ok();
        assertEquals(main.getString(R.string.alert_stock_full), Screen.toast());
    }

    /** A Bazooka among the equipped items raises the whole gear bonus by 10 %. */
    @Test
    public void bazookaRaisesTheGearBonus() {
        Screen.tap(page("boss@game.example", ShopFragment.class), "Bazooka");
        Screen.ok();
        View screen = Screen.section(main, 4);
        Screen.tap(screen, "Bazooka");
        Screen.choose(main.getString(R.string.equip_on_r));
        Screen.settle(main);
        // gear STR 5 + 9 = 14, x 1.1 = 15
        has(Session.texts(screen), "[Equipped (2 / 6)]", "[STR][10 / ][25]", "[CON][8 / ][9]");
    }

    @Test
    public void browseTheShop() {
        String texts = Session.texts(page("boss@game.example", ShopFragment.class));
        has(texts, "[Flat Cap][STR][0][DEX][1][MND][1][CON][1][$ 80.00]", "[STR][9][DEX][0][MND][0][CON][0][$ 900.00]");
        // by type, then price
        String[] order = {"[Head (2)]", "[Flat Cap]", "[Steel Helmet *]", "[Hands (3)]", "[Pocket Knife]", "[Baseball Bat]",
                "[Bazooka", "[Body (2)]", "[Leather Jacket]", "[Padded Vest *]", "[Feet (1)]", "[Work Boots]",
                "[Items (2)]", "[Lucky Coin]", "[Pocket Watch *]"};
        // Compares the first positions of neighbouring labels, so each group and item must appear
        // after the one before it.
        for (int i = 1; i < order.length; i++) assertTrue(order[i], texts.indexOf(order[i - 1]) < texts.indexOf(order[i]));
    }

    @Test
    public void buyInTheShop() {
        View shop = page("boss@game.example", ShopFragment.class);
        Screen.tap(shop, "Flat Cap");
        has(Session.dialogTexts(), "You have $ 250,000.00. Buy for $ 80.00?");
        Screen.ok();
        assertEquals(main.getString(R.string.alert_buyed), Screen.toast());
        // 250,000 - 80 = 249,920, checked within 0.01 in the float preference "money".
        assertEquals(249920f, (Float) ((Revenge) main.getApplication()).getPreference("float", "money", 0f), 0.01f);
        has(Session.texts(Screen.section(main, 4)), "[3 / 20]", "[Not equipped (2)]");
    }
}
