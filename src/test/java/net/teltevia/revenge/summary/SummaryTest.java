/*
 * Signs in and reads the summary fragment's greeting, which names the player, their role and their
 * clan. On a repeat sign-in the greeting also gives the last visit. The score tile's menu offers
 * Leaderboards and Achievements, and choosing Leaderboards here only toasts that Google services
 * are not available.
 */
package net.teltevia.revenge.summary;

import android.widget.TextView;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.message.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    private static String greeting(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtSumm1)).getText().toString();
    }

    @Test
    public void theSummaryGreetsTheBossAndTheScoreTileOffersPlayGames() {
        MainActivity main = Session.signIn();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("current") instanceof SummaryFragment);
        assertEquals("Welcome Vito, clan boss of Navigli Gang.", greeting(main));

        main.findViewById(R.id.menu4).performClick();
        assertEquals("[Leaderboards][Achievements]", Screens.entries());
        Screens.choose("Leaderboards");
        // The toast is the only visible outcome of the Leaderboards choice here.
        assertEquals("Google services are not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAffiliateIsGreetedAsSuchAndTheNextSignInTellsTheLastVisit() {
        assertEquals("Welcome Tony, affiliate of Navigli Gang.", greeting(Session.signIn("tony@game.example", "secret")));
        // The second sign-in as the same player switches the greeting to "Welcome back"; the visit
        // time varies, so only the prefix is compared.
        String again = greeting(Screens.switchTo("tony@game.example"));
        assertTrue(again, again.startsWith("Welcome back Tony, affiliate of Navigli Gang. Last visit: "));
    }
}
