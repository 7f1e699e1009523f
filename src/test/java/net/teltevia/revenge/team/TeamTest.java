/*
 * Opens the team section (drawer section 5) and reads the slot list and two stat columns. The
 * "base" column shows the player's own stats and "extra" shows them with the team. Picking a
 * member shows "?" until the team is saved; saving stores it in the server clan's teams map and
 * adds the member's stats. Members with no stamina show as not joined, a long press empties a
 * slot, and a boss without members gets a hint.
 */
package net.teltevia.revenge.team;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.clan.Ui;
import net.teltevia.revenge.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {

    private static String column(View team, String side) {
        // Views are looked up by names such as baseHp and extraStr, and the five values are joined
        // with single spaces in HP, STR, DEX, MND, CON order.
        StringBuilder s = new StringBuilder();
        for (String stat : new String[]{"Hp", "Str", "Dex", "Mnd", "Con"})
            s.append(Ui.text(team, team.getResources().getIdentifier(side + stat, "id", team.getContext().getPackageName()))).append(' ');
        return s.toString().trim();
    }

    private static void pick(int member) {
        shadowOf((ListView) Ui.dialog().findViewById(R.id.listView)).performItemClick(member);
        Device.settle(300);
    }

    @Test
    public void bossPicksAndSavesATeamMate() {
        MainActivity main = Session.signIn();
        View team = Ui.section(main, 5).getView();
        RecyclerView slots = team.findViewById(R.id.list);
        String base = column(team, "base");
        Ui.tapRow(slots, 0);
        pick(0);
        assertEquals("? ? ? ? ?", column(team, "extra"));
        team.findViewById(R.id.btnSave).performClick();
        Device.settle(1500);
        // After the save, the server clan's teams entry for key 1 must hold {3, 0}.
        assertArrayEquals(new int[]{3, 0}, (int[]) ((java.util.Map<?, ?>) Session.get(Session.get(gameserver.GameServer.world(), "clan"), "teams")).get(1));
        assertEquals(main.getString(R.string.done), Ui.toast());
        // Tony (RUS, TEC) adds str 7, dex 8, mnd 8, con 7 to the boss's own column
        String[] b = base.split(" ");
        assertEquals(Integer.parseInt(b[1]) + 7 + " " + (Integer.parseInt(b[2]) + 8) + " " + (Integer.parseInt(b[3]) + 8) + " "
                + (Integer.parseInt(b[4]) + 7), column(team, "extra").substring(column(team, "extra").indexOf(' ') + 1));
        assertTrue(Ui.rows(slots), Ui.rows(slots).contains("[Tony]"));
    }

    @Test
    public void slotsShowWhoHasNotJoinedAndEmptyOnLongPress() {
        LoginActivity login = Session.launch();
        Session.set(Session.row("accounts", 3), "stamina", 0);
        ((java.util.Map<Integer, int[]>) Session.get(Session.get(gameserver.GameServer.world(), "clan"), "teams")).put(1, new int[]{0, 3});
        MainActivity main = Ui.signIn(login, "boss@game.example");
        View team = Ui.section(main, 5).getView();
        RecyclerView slots = team.findViewById(R.id.list);
        assertTrue(Ui.rows(slots), Ui.rows(slots).endsWith("[Tony][" + main.getString(R.string.not_joined) + "]"));
        assertEquals(column(team, "base"), column(team, "extra"));
        // A long press on slot 1 removes Tony, and the stats return to "?".
        Ui.row(slots, 1).performLongClick();
        assertTrue(Ui.rows(slots), !Ui.rows(slots).contains("[Tony]"));
        assertEquals("? ? ? ? ?", column(team, "extra"));
    }

    @Test
    public void aBossWithoutMembersGetsAHint() {
        MainActivity main = Session.signIn("rival@game.example", "secret");
        View team = Ui.section(main, 5).getView();
        // This boss has no members, so tapping the first slot opens the suggestion dialog instead
        // of a member list.
        Ui.tapRow((RecyclerView) team.findViewById(R.id.list), 0);
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(main.getString(R.string.sugg_team)));
    }
}
