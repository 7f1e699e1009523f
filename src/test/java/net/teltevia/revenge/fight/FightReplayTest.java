/*
 * Builds a fight outcome in the server's JSON shape, made of profiles, stats, HP and turns. It
 * starts FightActivity from MainActivity for FIGHT_REQUEST with the extras "output" and "multi",
 * as the map does, and checks the replay's texts and the result code it returns. replay() builds
 * the JSON and collects the texts; the tests choose the winner, the defender and the turns.
 */
package net.teltevia.revenge.fight;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.player.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fight replay, opened as the map's fight result opens it (extras output and multi, request 8000). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class FightReplayTest {

    private MainActivity main;
    private FightActivity fight;

    /**
     * Every profile carries the same clan name and colour; only id, name, class and job vary.
     */
    private static JSONObject profile(int id, String name, String clazz, String job) throws Exception {
        return new JSONObject().put("UserID", id).put("Name", name).put("Class", clazz).put("Job", job)
                .put("ClanName", "12").put("ClanColor", String.valueOf(0xFFC62828));
    }

    /**
     * Damage is a string: a Special turn is shown with "CRIT" and damage prints with two decimals,
     * so "12.5" becomes "-12.50 HP". A zero-damage turn shows MISS even when Special is set.
     */
    private static JSONObject turn(int num, int user, String skill, String type, String damage, boolean special) throws Exception {
        return new JSONObject().put("Num", num).put("UserID", user).put("Damage", damage).put("Special", special)
                .put("Skill", new JSONObject().put("Code", skill).put("Type", type));
    }

    /** Vito (72 HP) against a defender with 40 HP; returns the replay's texts. */
    private String replay(boolean win, JSONObject def, int multi, JSONArray turns) throws Exception {
        // The stats are strings that the replay joins as "15  /  7  /  5  /  9"; AttTeam true
        // appends "(Team)".
        JSONObject out = new JSONObject().put("Win", win).put("AttProfile", profile(1, "Vito", "AFR", "HIT"))
                .put("DefProfile", def).put("AttStr", "15").put("AttDex", "7").put("AttMnd", "5").put("AttCon", "9")
                .put("DefStr", "8").put("DefDex", "8").put("DefMnd", "8").put("DefCon", "5").put("AttTeam", true)
                .put("AttHp", 72).put("DefHp", 40).put("AttMaxHp", 72).put("DefMaxHp", 40).put("Turns", turns);
        main = Session.signIn();
        Intent intent = new Intent(main, FightActivity.class);
        intent.putExtra("output", out.toString());
        intent.putExtra("multi", Integer.valueOf(multi));
        // Starting for a result from main lets the test later hand the result back through
        // receiveResult.
        main.startActivityForResult(intent, MainActivity.FIGHT_REQUEST);
        fight = Session.open(FightActivity.class, Session.nextStarted(1000));
        View screen = Screen.settle(fight);
        return Session.texts(screen);
    }

    private static void has(String texts, String... parts) {
        for (String p : parts) assertTrue(p + " not in " + texts, texts.contains(p));
    }

    @Test
    public void replayWonFightAgainstCpuBoss() throws Exception {
        JSONArray turns = new JSONArray().put(turn(1, 1, "SHT", "P", "12.5", true)).put(turn(1, 0, "THR", "M", "0", true))
                .put(turn(2, 1, "THR", "M", "30", false));
        // The defender has id 0 and an empty name, and the replay shows it under the string
        // boss_2.
        String texts = replay(true, profile(0, "", "ITA", "MED"), 6, turns);
        String boss = main.getString(R.string.boss_2);
        // The defender's 40 HP minus 12.5 and 30 would be -2.5, shown as "0 / 40"; Vito stays at
        // 72 / 72 because the one hit on him missed.
        has(texts, "[Vito][15  /  7  /  5  /  9  (Team)]", "[" + boss + "][8  /  8  /  8  /  5]", "[72 / 72]", "[0 / 40]",
                "[Turn 1][Vito attacks " + boss + "][Aimed Shot (physical)][CRIT -12.50 HP]",
                "[" + boss + " attacks Vito][Cold Threat (mental)][MISS]", "[Turn 2][Vito attacks " + boss + "][Cold Threat (mental)][ -30.00 HP]");
        fight.finish();
        ShadowActivity done = shadowOf(fight);
        // A won fight finishes with RESULT_OK, and main answers that result with the done_wait
        // toast.
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        shadowOf(main).receiveResult(fight.getIntent(), done.getResultCode(), done.getResultIntent());
        assertEquals(main.getString(R.string.done_wait), Screen.toast());
    }

    /** A lost fight against a player: his name on his turns, HP stop at 0, and no result goes back. */
    @Test
    public void lostFightAgainstPlayerReturnsNoResult() throws Exception {
        JSONArray turns = new JSONArray().put(turn(1, 2, "CUT", "P", "50", false)).put(turn(2, 2, "SED", "M", "40.25", true));
        // Vito's 72 HP minus 50 and 40.25 would be -18.25, shown as "0 / 72"; Nero, never hit,
        // keeps 40 / 40.
        String texts = replay(false, profile(2, "Nero", "ITA", "MED"), 0, turns);
        has(texts, "[Nero][8  /  8  /  8  /  5]", "[0 / 72]", "[40 / 40]", "[Turn 1][Nero attacks Vito][Quick Cut (physical)][ -50.00 HP]",
                "[Turn 2][Nero attacks Vito][Sedative (mental)][CRIT -40.25 HP]");
        fight.finish();
        // A lost fight sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fight).getResultCode());
    }
}
