/*
 * Robolectric tests of the map's search screen. openSearch taps the map's find button and checks
 * that the started intent names MapSearchActivity. It then pauses the map's activity and opens the
 * search from that intent, storing both screens in fields that the tests and tearDown share. tab
 * switches the ViewPager and reads the page's list from the fragment that the pager registered
 * under its tag. row and tapRow work on each row's joined "[...]" texts, so the tests check the
 * headers, the counts and the rows as strings, and then the actions a tapped row offers.
 */
package net.teltevia.revenge.map;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.building.bank.BankActivity;
import net.teltevia.revenge.message.MessageWriteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Searching the town's players, cities and buildings, and acting on a row (jobs 14, 15). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSearchTest {
    /**
     * The map screen each test opens through openSearch; it stays open under the search and is
     * closed after the test.
     */
    private MapScreen m;
    private MapSearchActivity search;

    @After
    public void tearDown() {
        // m is still null when a test fails before openSearch runs, so the check stops tearDown
        // from hiding that failure.
        if (m != null) m.close();
    }

    /** The map's search button opens the search; its lists arrive 500 ms later. */
    private void openSearch() {
        m = MapScreen.opened();
        m.root().findViewById(R.id.find).performClick();
        Intent intent = MapScreen.started();
        assertEquals(MapSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The map goes to the background while the search is in front; the second test resumes it
        // before it reads the moved map position.
        m.main.pause();
        search = Session.open(MapSearchActivity.class, intent);
        // Moving the clock 600 ms clears the 500 ms delay before the lists arrive, leaving 100 ms
        // to spare; settle then gives the loaded rows time to draw.
        Device.advance(600);
        Device.settle(1500);
    }

    /** The list of a tab, shown. */
    private RecyclerView tab(int page) {
        ((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(page, false);
        Device.settle(300);
        // A FragmentPagerAdapter tags each page's fragment as "android:switcher:" plus the pager's
        // id plus ":" plus the page position, so this finds the page that was just selected.
        Fragment f = search.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return f.getView().findViewById(R.id.listData);
    }

    private static String row(RecyclerView list, int i) {
        return Session.texts(list.getChildAt(i));
    }

    /**
     * Only the rows that are laid out are searched. The first row whose text contains the given
     * text is clicked, and an AssertionError names the text when no row matches.
     */
    private static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (row(list, i).contains(text)) {
                list.getChildAt(i).performClick();
                Device.settle(300);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void theSearchListsPlayersCitiesAndBuildingsUnderTheirHeaders() {
        openSearch();
        assertEquals("[Players nearby][Clans in the city][Buildings]", Session.texts(search.findViewById(R.id.sliding_tabs)));
        RecyclerView players = tab(0);
        // Row 0 is the section header with its count of 3, and row 1 is the first player, so row 2
        // is the second player.
        assertEquals("[Players (3)][Blocks]", row(players, 0));
        assertEquals("[Nero][Brera Crew][3][50.00 %]", row(players, 2));
        // tab(1) is called twice, and each call selects the page again before its row is read; the
        // header and the city row are compared as one string.
        assertEquals("[Cities (1)][Blocks][Milan][Lombardy - Italy][3]", row(tab(1), 0) + row(tab(1), 1));
        RecyclerView buildings = tab(2);
        assertEquals("[Headquarters (2)]", row(buildings, 0));
        assertEquals("[Headquarters Lv. 2][Navigli Gang (Via San Vincenzo)]", row(buildings, 1));
        // Only the prefix of the level-1 headquarters row is fixed, and the row's full text
        // becomes the failure message.
        assertTrue(row(buildings, 2), row(buildings, 2).startsWith("[Headquarters Lv. 1]"));
        assertEquals("[Banks (2)]", row(buildings, 3));
    }

    @Test
    public void aRowLeadsToMessageWorkOrTheMapPosition() {
        openSearch();
        tapRow(tab(0), "Nero");
        MapScreen.choose(m.string(R.string.action_send_message));
        Intent write = MapScreen.started();
        assertEquals(MessageWriteActivity.class.getName(), write.getComponent().getClassName());
        // The message screen receives the recipient as an id, 2 here, not as a name.
        assertEquals(2, write.getIntExtra("ToID", 0));
        tapRow(tab(2), "Brera Crew (Via Santa Croce)");
        MapScreen.choose(m.string(R.string.action_work_build2));
        Intent bank = MapScreen.started();
        assertEquals(BankActivity.class.getName(), bank.getComponent().getClassName());
        // The bank screen is opened with the building's level in the "level" extra, 2 for this
        // row.
        assertEquals(2, bank.getIntExtra("level", 0));
        tapRow(tab(0), "Nero");
        MapScreen.choose(m.string(R.string.goto_pos));
        Device.advance(200);
        // Choosing the go-to-position action closes the search within 200 ms.
        assertTrue(search.isFinishing());
        m.main.resume();                        // back on the map: it moves to Nero's first cell
        Device.advance(700);
        Device.settle(500);
        // The 1e-9 tolerance requires the exact stored coordinates, 45.467 and 9.1868, not a
        // nearby point.
        assertEquals(45.467, m.app.getMapLat(), 1e-9);
        assertEquals(9.1868, m.app.getMapLon(), 1e-9);
    }
}
