/*
 * Robolectric tests of the crafting screen, drawer section 6: each signs in, reads the screen's
 * joined texts and checks the recipes by level with their material counts shown as held / needed.
 * The tests then craft through the confirm dialogs and check that the counts drop, the new item
 * appears in section 4, and a recipe is refused when materials or the player's level fall short.
 */
package net.teltevia.revenge.craft;

import android.view.View;
import android.widget.Spinner;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.player.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** The craft screen (drawer section 6): materials, the job's recipes, crafting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class CraftTest {

    /**
     * Fails on the first part missing from texts, naming that part and the whole text.
     */
    private static void has(String texts, String... parts) {
        for (String p : parts) assertTrue(p + " not in " + texts, texts.contains(p));
    }

    @Test
    public void materialsAndRecipesOfTheJob() {
        MainActivity main = Session.signIn();
        View screen = Screen.section(main, 6);
        // Vito (HIT) holds materials 3,2,2,1,0,1,1,0,0
        has(Session.texts(screen), "[hitman]", "[Recipes lvl. 1][Pocket Knife]", "[3 / 2][1 / 1]",
                "[Recipes lvl. 3][Steel Helmet *]", "[3 / 3][1 / 1]", "[Materials][Qty][Scrap metal][3][Cloth][2]");
        // A recipe not listed for the hitman job must appear nowhere on the screen.
        assertTrue(!Session.texts(screen).contains("Leather Jacket"));
    }

    @Test
    public void craftAnItemThenRefusedWithoutMaterials() {
        MainActivity main = Session.signIn();
        View screen = Screen.section(main, 6);
        Screen.tap(screen, "Pocket Knife");
        has(Session.dialogTexts(), main.getString(R.string.message_craft));
        Screen.ok();
        // Lets the craft reply arrive before the result dialog is read.
        Screen.settle(main);
        has(Session.dialogTexts(), main.getString(R.string.alert_create), main.getString(R.string.message_item_create), "[10]");
        Screen.dialog().findViewById(R.id.ok).performClick();
        // the materials were spent: scrap metal 3 - 2, wood 1 - 1
        has(Session.texts(screen), "[Pocket Knife]", "[1 / 2][0 / 1]", "[Scrap metal][1]");
        // With 1 of the 2 scrap metal left, the same recipe now gives alert_mat instead of the
        // craft prompt.
        Screen.tap(screen, "Pocket Knife");
        has(Session.dialogTexts(), main.getString(R.string.alert_mat));
        // Section 4 must now list the crafted Pocket Knife.
        has(Session.texts(Screen.section(main, 4)), "[3 / 20]", "[Pocket Knife]");
    }

    @Test
    public void recipeRefusedBelowItsLevel() {
        // Tony (level 2) turns hitman: the helmet needs level 3
        MainActivity main = Session.signIn("tony@game.example", "secret");
        // The job spinner sits in section 4; selecting the HIT entry and settling applies the job
        // change before the craft screen is opened.
        Spinner jobs = Screen.section(main, 4).findViewById(R.id.jobs);
        for (int i = 0; i < jobs.getCount(); i++)
            if (jobs.getItemAtPosition(i).equals(main.getString(R.string.HIT))) jobs.setSelection(i);
        Screen.settle(main);
        View screen = Screen.section(main, 6);
        Screen.tap(screen, "Steel Helmet");
        // alert_level is formatted with the required level "3", one above Tony's level 2.
        has(Session.dialogTexts(), main.getString(R.string.alert_level, "3"));
    }
}
