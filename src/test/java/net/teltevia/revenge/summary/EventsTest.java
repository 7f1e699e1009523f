/*
 * Walks from the summary's missions tile into EventsListActivity, and from an event slot into
 * EventActivity. Each screen fetches its data 500 ms after it shows, so every step advances the
 * clock and then settles. The tests read the leader, clan, countdown texts and hidden slots of the
 * list, then the event's reward rows. A row counts as reached when its state icon was made from
 * the thumb-up drawable.
 */
package net.teltevia.revenge.summary;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.message.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The missions tile of the summary, the list fetched 500 ms after it shows. */
    private static EventsListActivity missions() {
        // The menu3 tile starts the list activity, which Session.open builds from the started
        // intent; advancing 500 ms passes the delayed fetch, and the settle lets its reply arrive.
        Session.signIn().findViewById(R.id.menu3).performClick();
        EventsListActivity list = Session.open(EventsListActivity.class, Session.nextStarted(2000));
        Device.advance(500);
        Device.settle(1500);
        return list;
    }

    private static EventActivity open(EventsListActivity list, int slot) {
        list.findViewById(slot).performClick();
        EventActivity event = Session.open(EventActivity.class, Session.nextStarted(2000));
        Device.advance(500);
        Device.settle(1500);
        return event;
    }

    /** Whether a reward row shows the thumb up (reached). */
    private static boolean reached(RecyclerView rows, int position) {
        ImageView state = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgState);
        // Compares the resource the drawable was inflated from, because two drawables cannot be
        // compared directly.
        return shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.ic_thumb_up_white_48dp;
    }

    @Test
    public void theMissionsListShowsTheLeaderAndTheOpenAndEndedEvents() {
        EventsListActivity list = missions();
        assertEquals("Vito", text(list, R.id.event1name));
        assertEquals("Navigli Gang", text(list, R.id.event1clan));
        // This countdown depends on the current time, so only its shape is checked: 0 to 6 days
        // ("g"), 0 to 23 hours and 0 to 59 minutes.
        assertTrue(text(list, R.id.event1Time), text(list, R.id.event1Time).matches("Ends in [0-6]g (1?[0-9]|2[0-3])h [0-5]?[0-9]m"));
        assertEquals("Conquer Milan", text(list, R.id.title_event10));
        assertEquals("Ends in 2g 23h 59m", text(list, R.id.event10Time));
        assertEquals("Ends in 5g 23h 59m", text(list, R.id.event11Time));
        assertEquals("Bank heist", text(list, R.id.title_event12));
        // An ended event keeps the "Ends in" prefix followed by "ended"; slots 13 and 14 are left
        // GONE.
        assertEquals("Ends in ended", text(list, R.id.event12Time));
        assertEquals(View.GONE, list.findViewById(R.id.event13).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.event14).getVisibility());
    }

    @Test
    public void anEventShowsItsRewardsAndWhichThePlayersPointsReached() {
        EventActivity event = open(missions(), R.id.event10);
        assertEquals("Conquer Milan", event.getTitle().toString());
        assertEquals("Ends in 2g 23h 59m", text(event, R.id.time_event));
        assertEquals("Take 10 blocks today.", text(event, R.id.message_event));
        RecyclerView rows = event.findViewById(R.id.listItem);
        List<String> shown = Screens.rows(rows);
        // Row 0 is the header and rows 1 to 3 are rewards by threshold. Score 30 reaches 10 and 25
        // but not 50, which the icon checks below repeat.
        assertEquals("[[Rewards (3)][Score 30], [10][Flat Cap], [25][Baseball Bat][+1], [50][50,000.00]]", shown.toString());
        assertTrue(reached(rows, 1));
        assertTrue(reached(rows, 2));
        assertFalse(reached(rows, 3));
    }

    @Test
    public void equalPointsReachAReward() {
        RecyclerView rows = open(missions(), R.id.event11).findViewById(R.id.listItem);
        // Score 5 equals the threshold of 5, so row 1 counts as reached, while 20 is not.
        assertEquals("[[Rewards (2)][Score 5], [5][Lucky Coin], [20][Bazooka]]", Screens.rows(rows).toString());
        assertTrue(reached(rows, 1));
        assertFalse(reached(rows, 2));
    }
}
