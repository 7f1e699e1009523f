/*
 * Stand-in for the game's server: the game catalogue it serves at login (classes, jobs, skills, items, recipes;
 * materials are numbered 1..9).
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Catalogue {

    /** Code, Str, Dex, Con, Mnd. */
    static final Object[][] CLASSES = {{"AFR", 6, 4, 6, 4}, {"ITA", 4, 6, 4, 6}, {"RUS", 5, 5, 5, 5}};
    static final Object[][] JOBS = {{"HIT", 4, 3, 2, 1}, {"MED", 1, 2, 3, 4}, {"TEC", 2, 3, 2, 3}};
    /** Code, Type, Pow, Job. */
    static final Object[][] SKILLS = {{"SHT", "P", 12, "HIT"}, {"THR", "M", 8, "HIT"}, {"CUT", "P", 9, "MED"},
            {"SED", "M", 11, "MED"}, {"WRN", "P", 10, "TEC"}, {"JAM", "M", 10, "TEC"}};
    static final int MATERIALS = 9;

    public static class Item {
        final String name, type;
        final int rank, str, dex, mnd, con;
        final double price;

        Item(String name, String type, int rank, int str, int dex, int mnd, int con, double price) {
            this.name = name;
            this.type = type;
            this.rank = rank;
            this.str = str;
            this.dex = dex;
            this.mnd = mnd;
            this.con = con;
            this.price = price;
        }

        /** Str, dex, mnd, con at a quality, as the app adds them up (Item.completeItem): quality - 1 more on the top stats. */
        int[] at(int quality) {
            int top = Math.max(Math.max(str, dex), Math.max(mnd, con)), q = quality - 1;
            return new int[]{str == top ? str + q : str, dex == top ? dex + q : dex, mnd == top ? mnd + q : mnd, con == top ? con + q : con};
        }
    }

    static final List<Item> ITEMS = new ArrayList<>();

    static {
        ITEMS.add(new Item("Flat Cap", "T", 0, 0, 1, 1, 1, 80));
        ITEMS.add(new Item("Steel Helmet", "T", 1, 1, 0, 0, 4, 260));
        ITEMS.add(new Item("Pocket Knife", "H", 0, 3, 2, 0, 0, 100));
        ITEMS.add(new Item("Baseball Bat", "H", 0, 4, 0, 0, 1, 150));
        ITEMS.add(new Item("Bazooka", "H", 0, 9, 0, 0, 0, 900));
        ITEMS.add(new Item("Leather Jacket", "B", 0, 0, 1, 0, 3, 180));
        ITEMS.add(new Item("Padded Vest", "B", 1, 0, 0, 1, 5, 320));
        ITEMS.add(new Item("Work Boots", "F", 0, 1, 1, 0, 2, 120));
        ITEMS.add(new Item("Lucky Coin", "I", 0, 0, 1, 3, 0, 90));
        ITEMS.add(new Item("Pocket Watch", "I", 1, 0, 2, 3, 1, 240));
    }

    /** Name, Job, Level, Mat1..Mat9 (amount of each material needed). */
    static final Object[][] RECIPES = {
            {"Pocket Knife", "HIT", 1, new int[]{2, 0, 0, 1, 0, 0, 0, 0, 0}},
            {"Steel Helmet", "HIT", 3, new int[]{3, 0, 0, 0, 0, 0, 1, 0, 0}},
            {"Leather Jacket", "MED", 1, new int[]{0, 1, 2, 0, 0, 0, 0, 0, 0}},
            {"Lucky Coin", "MED", 2, new int[]{0, 0, 0, 0, 0, 1, 0, 0, 1}},
            {"Work Boots", "TEC", 1, new int[]{0, 0, 2, 1, 0, 0, 0, 0, 0}},
            {"Pocket Watch", "TEC", 2, new int[]{1, 0, 0, 0, 0, 0, 1, 1, 0}}};

    static Item item(String name) {
        for (Item i : ITEMS) if (i.name.equals(name)) return i;
        return null;
    }

    static boolean isClass(String code) {
        for (Object[] c : CLASSES) if (c[0].equals(code)) return true;
        return false;
    }

    static boolean isJob(String code) {
        for (Object[] j : JOBS) if (j[0].equals(code)) return true;
        return false;
    }

    /** The Classes/Jobs/Skills/Items/Recipes arrays of the login reply. */
    static void put(JSONObject o) throws JSONException {
        o.put("Classes", races(CLASSES));
        o.put("Jobs", races(JOBS));
        JSONArray skills = new JSONArray();
        for (Object[] s : SKILLS)
            skills.put(new JSONObject().put("Code", s[0]).put("Type", s[1]).put("Pow", s[2]).put("Job", s[3]));
        o.put("Skills", skills);
        JSONArray items = new JSONArray();
        for (Item i : ITEMS)
            items.put(new JSONObject().put("Name", i.name).put("Type", i.type).put("Rank", i.rank).put("Str", i.str)
                    .put("Dex", i.dex).put("Mnd", i.mnd).put("Con", i.con).put("Price", String.valueOf((float) i.price)));
        o.put("Items", items);
        JSONArray recipes = new JSONArray();
        for (Object[] r : RECIPES) {
            JSONObject j = new JSONObject().put("Name", r[0]).put("Job", r[1]).put("Level", r[2]);
            int[] mats = (int[]) r[3];
            for (int m = 0; m < MATERIALS; m++) j.put("Mat" + (m + 1), mats[m]);
            recipes.put(j);
        }
        o.put("Recipes", recipes);
    }

    private static JSONArray races(Object[][] table) throws JSONException {
        JSONArray a = new JSONArray();
        for (Object[] r : table)
            a.put(new JSONObject().put("Code", r[0]).put("Str", r[1]).put("Dex", r[2]).put("Con", r[3]).put("Mnd", r[4]));
        return a;
    }
}
