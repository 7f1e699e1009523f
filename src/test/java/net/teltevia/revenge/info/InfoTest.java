/*
 * Opens the info card of another player in two ways and checks the card's fields and the player's
 * money. For a clan mate, opened from a row of the clan list, the money stays at 250000. For an
 * outsider, opened through the app's dialogInfo, the test expects 1000 to be charged, and a
 * refusal toast when the balance is too low. openInfo picks up the InfoActivity started within
 * 1000 ms and calls Ui.load before any view is read.
 */
package net.teltevia.revenge.info;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.clan.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private static InfoActivity openInfo() {
        InfoActivity info = Session.open(InfoActivity.class, Session.nextStarted(1000));
        Ui.load();
        return info;
    }

    @Test
    public void clanMatesCardAndZonesOpenFromTheirRow() {
        MainActivity main = Session.signIn();
        // Section 3 of main, page 0, holds the clan member list; its row 2 is the clan mate Tony.
        RecyclerView members = Ui.page(Ui.section(main, 3), 0).findViewById(R.id.listClan);
        Ui.tapRow(members, 2);
        Ui.choose(main.getString(R.string.info));
        InfoActivity info = openInfo();
        View card = info.getWindow().getDecorView();
        assertEquals("Tony", Ui.text(card, R.id.textName));
        assertEquals("Navigli Gang", Ui.text(card, R.id.textClan));
        assertEquals("1 / 1", Ui.text(card, R.id.textWinLose));
        assertEquals("2", Ui.text(card, R.id.textLevel));
        String texts = Session.texts(card);
        // Stats and zones are matched as bracketed runs of the card's texts, so their order
        // matters.
        assertTrue(texts, texts.contains("[STR][7][DEX][8][MND][8]"));
        assertTrue(texts, texts.contains("[Blocks (1)][City][1][Milan][Lombardy - Italy]"));
        // Money is still 250000.0, so viewing a clan mate's card costs nothing.
        assertEquals(250000.0, Session.get(Session.row("accounts", 1), "money"));
    }

    @Test
    public void anOutsidersCardIsPaidForAndRefusedWithoutTheMoney() {
        MainActivity main = Session.signIn();
        Revenge app = (Revenge) main.getApplication();
        app.dialogInfo(main, 2, 2, false);
        // Accepts the confirmation dialog that dialogInfo shows before opening the card.
        Ui.ok(null);
        assertEquals("Nero", Ui.text(openInfo().getWindow().getDecorView(), R.id.textName));
        // 250000 − 249000 = 1000 was charged for the outsider's card.
        assertEquals(249000.0, Session.get(Session.row("accounts", 1), "money"));
        // Sets the balance to 500, below the 1000 fee just seen, so the same request must now be
        // refused.
        Session.set(Session.row("accounts", 1), "money", 500.0);
        app.dialogInfo(main, 2, 2, false);
        Ui.ok(null);
        InfoActivity info = openInfo();
        assertEquals(main.getString(R.string.alert_not_money), Ui.toast());
        // The refused card must not show the outsider's name.
        assertTrue(!Session.texts(info.getWindow().getDecorView()).contains("Nero"));
    }
}
