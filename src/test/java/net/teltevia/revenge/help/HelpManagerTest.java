/*
 * Tests of in-app notices. The news notice shows on openings 4, 5 and 6 of the main screen: each
 * opening is a fresh MainActivity, and the dialog is read and dismissed. Help tips on the map
 * section show one overlay at a time; each showing raises a per-tip preference counter, keyed by
 * tip and build version, and tips stop after five showings.
 */
package net.teltevia.revenge.help;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.message.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpManagerTest {

    @Test
    public void theNewsNoticeShowsFromTheFourthOpeningThreeTimes() {
        // Clears Revenge's alert-dialog flag before the first screen, so that no earlier state
        // affects the notice.
        Revenge.setIsShowingAlertDialog(false);
        MainActivity main = Session.signIn();
        Intent again = new Intent(main, MainActivity.class);
        List<Integer> shown = new ArrayList<>();
        // The signed-in screen counts as opening 1, so each loop pass builds openings 2 to 7 from
        // the same intent.
        for (int opening = 2; opening <= 7; opening++) {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, again).setup();
            // Advances one second so that a delayed notice can appear before the dialog texts are
            // read.
            Device.advance(1000);
            String dialog = Session.dialogTexts();
            if (!dialog.isEmpty()) {
                assertEquals("[Notice][Milan is up for grabs: take its zones before the rival gangs do.][OK]", dialog);
                shown.add(opening);
                Screens.ok();
            }
            // Tears each screen down before the next one is built.
            screen.pause().stop().destroy();
        }
        assertEquals("[4, 5, 6]", shown.toString());
    }

    @Test
    public void tipsShowOneAtATimeUpToFiveTimesEach() {
        MainActivity main = Session.signIn();
        Revenge app = (Revenge) RuntimeEnvironment.getApplication();
        // A counter of 1 marks the map tutorial as seen.
        app.setPreference("int", "count_help_opened_1", 1);   // the map's tutorial was seen
        String[] tips = {"help_map_1", "help_map_2", "help_map_3", "help_map_4", "help_gen_1", "help_gen_2", "help_gen_3",
                "help_gen_4", "help_gen_5", "help_gen_6", "help_gen_7", "help_gen_8"};
        // Each tip's counter starts at 4, so one more showing brings it to the limit of 5.
        for (String tip : tips) app.setPreference("int", tip + "_" + app.getBuildVersion(), 4);   // each shown four times already
        ((ListView) main.findViewById(R.id.list_drawer)).performItemClick(null, 1, 1);
        Device.settle(1000);
        Fragment map = main.getSupportFragmentManager().findFragmentByTag("current");
        FrameLayout root = (FrameLayout) map.getView();
        List<String> shown = new ArrayList<>();
        // A call need not show a tip, so the loop tries up to 2000 times and stops once twelve
        // showings are recorded.
        for (int i = 0; i < 2000 && shown.size() < tips.length; i++) {
            HelpManager.helpCity(map, root);
            View tip = root.findViewById(R.id.panel_click);
            if (tip != null) {
                shown.add(((TextView) root.findViewById(R.id.text)).getText().toString());
                // A second call while a tip is up must not add another overlay.
                HelpManager.helpCity(map, root);   // a second tip waits until this one goes
                assertEquals(1, overlays(root));
                tip.performClick();
                assertEquals(0, overlays(root));
            }
        }
        // Each of the 12 tips showed once, and each counter went from 4 to 5.
        assertEquals(tips.length, new HashSet<>(shown).size());
        assertTrue(shown.toString(), shown.contains("\u201cTap a free block on the map to take it for your clan.\u201d"));
        for (String tip : tips) assertEquals(tip, 5, app.getPreference("int", tip + "_" + app.getBuildVersion(), 0));
        // Once every counter is at 5, further calls add no overlay.
        for (int i = 0; i < 100; i++) HelpManager.helpCity(map, root);
        assertEquals(0, overlays(root));
        Device.settle(300);
    }

    /**
     * Counts the direct children of root that contain a help panel.
     */
    private static int overlays(FrameLayout root) {
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i).findViewById(R.id.panel_help) != null) n++;
        return n;
    }
}
