/*
 * Stand-in for the game's server: the player, craft, trade and leaderboard paths.
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PlayerHandlers {

    static final String[] SLOTS = {"SlotHead", "SlotLeftHand", "SlotRightHand", "SlotBody", "SlotFoot", "SlotItem"};
    static final String SLOT_TYPES = "THHBFI";   // the item type each slot takes

    /** This area's part of the world (World.player), seeded with it. */
    static class State {
        final Map<Integer, int[]> equip = new HashMap<>();         // user id -> stock ids in the 6 slots (0 = empty)
        final Map<Integer, String[]> sale = new HashMap<>();       // stock id on auction -> city, admin area, country
        final Map<Integer, Integer> points = new HashMap<>();      // user id -> clan points earned, all time
        final Map<Integer, Integer> daily = new HashMap<>();       // user id -> clan points earned today

        State(World w) {
            for (World.Stock s : w.stock.values()) {
                if (s.owner == 1 && s.name.equals("Baseball Bat")) slots(1)[1] = s.id;   // Vito holds the bat (left hand)
                if (s.owner == 2 && s.name.equals("Leather Jacket")) {                     // Nero sells his jacket in Milan
                    s.price = 120000;
                    sale.put(s.id, new String[]{World.CITY, World.ADMIN_AREA, World.COUNTRY});
                }
            }
            points.put(1, 40);
            points.put(2, 55);
            points.put(3, 20);
            daily.put(1, 5);
            daily.put(2, 20);
            daily.put(3, 9);
        }

        int[] slots(int user) {
            int[] s = equip.get(user);
            if (s == null) equip.put(user, s = new int[6]);
            return s;
        }

        /** Adds the clan points a user earned in a fight, all time and today. */
        void earn(int user, int gp) {
            points.put(user, (points.containsKey(user) ? points.get(user) : 0) + gp);
            daily.put(user, (daily.containsKey(user) ? daily.get(user) : 0) + gp);
        }

        /** Takes a stock row off every slot of its owner. */
        void unequip(World.Stock s) {
            int[] slots = slots(s.owner);
            for (int i = 0; i < 6; i++) if (slots[i] == s.id) slots[i] = 0;
        }
    }

    /** Money for breaking an item: ItemPrice at quality 1, else UpgradePrice * (1 + .. + (q-1)) / 3. */
    static double breakMoney(World w, int q) {
        return q == 1 ? w.itemPrice : w.upgradePrice * (q - 1) * q / 2 / 3.0;
    }

    static void addMoney(World w, World.Account a, double m) {
        a.money = Math.min(a.money + m, w.maxMoney);
    }

    /** The player's own stock row, or null. */
    static World.Stock own(World w, World.Account a, JSONObject d) {
        World.Stock s = w.stock.get(d.optInt("StockID", 0));
        return s != null && s.owner == a.id ? s : null;
    }

    /** A stock row as the app reads it: Str..Con = the row's bonus over the catalogue item at its quality. */
    static JSONObject row(World.Stock s) throws Exception {
        int[] at = Catalogue.item(s.name).at(s.quality);
        return new JSONObject().put("ID", s.id).put("Name", s.name).put("Quality", s.quality)
                .put("Str", s.str - at[0]).put("Dex", s.dex - at[1]).put("Mnd", s.mnd - at[2])
                .put("Con", s.con - at[3]).put("UserID", s.owner).put("Price", String.valueOf((float) s.price));
    }

    static void register() {
        // name, class and job of the character
        GameServer.route("profile_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                String name = d.optString("Name").trim(), clazz = d.optString("Class"), job = d.optString("Job");
                World.Account other = w.byName(name);
                if (name.isEmpty() || (other != null && other != a) || !Catalogue.isClass(clazz) || !Catalogue.isJob(job))
                    return "KO";
                a.name = name;
                a.clazz = clazz;
                a.job = job;
                return "OK";
            }
        });
        GameServer.route("equip", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                int[] slots = w.player.slots(a.id);
                JSONObject o = new JSONObject();
                for (int i = 0; i < 6; i++) o.put(SLOTS[i], slots[i]);
                return GameServer.json(a, o);
            }
        });
        GameServer.route("stock", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                JSONArray list = new JSONArray();
                for (World.Stock s : w.stock.values()) if (s.owner == a.id) list.put(row(s));
                return GameServer.json(a, list);
            }
        });
        // the six slots at once: each id must be the player's, not on sale, and of the slot's type
        GameServer.route("equip_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                int[] ids = new int[6];
                for (int i = 0; i < 6; i++) {
                    ids[i] = d.optInt(SLOTS[i], -1);
                    if (ids[i] == 0) continue;
                    World.Stock s = w.stock.get(ids[i]);
                    if (s == null || s.owner != a.id || s.price > 0
                            || Catalogue.item(s.name).type.charAt(0) != SLOT_TYPES.charAt(i)) return "KO";
                }
                System.arraycopy(ids, 0, w.player.slots(a.id), 0, 6);
                return "OK";
            }
        });
        // put on auction where the player stands (Price > 0), or withdraw (Price 0)
        GameServer.route("stock_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Stock s = own(w, a, d);
                double price = d.optDouble("Price", -1);
                if (s == null) return "NOT_ITEM";
                if (!(price >= 0) || price > w.maxMoney || (price > 0 && d.optString("Location").isEmpty())) return "KO";
                s.price = price;
                if (price > 0) {
                    w.player.unequip(s);
                    w.player.sale.put(s.id, new String[]{d.optString("Location"), d.optString("AdminArea"), d.optString("Country")});
                } else {
                    w.player.sale.remove(s.id);
                }
                return "OK";
            }
        });
        // break an item for money
        GameServer.route("stock_delete", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Stock s = own(w, a, d);
                if (s == null || s.price > 0 || s.name.equals("Bazooka")) return "NOT_OP";
                w.player.unequip(s);
                w.stock.remove(s.id);
                addMoney(w, a, breakMoney(w, s.quality));
                return "OK";
            }
        });
        // +1 quality for UpgradePrice * quality (safe: (quality + 1) times that); a normal upgrade from quality 3 on breaks
        GameServer.route("stock_upgrade", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Stock s = own(w, a, d);
                if (s == null || s.price > 0) return "NOT_ITEM";
                if (s.name.equals("Bazooka")) return "NOT_OP";
                boolean safe = d.optInt("Safe", 0) == 1;
                double cost = (double) w.upgradePrice * s.quality * (safe ? s.quality + 1 : 1);
                if (a.money < cost) return "NOT_MONEY";
                a.money -= cost;
                if (!safe && s.quality >= 3) {
                    w.player.unequip(s);
                    w.stock.remove(s.id);
                    addMoney(w, a, breakMoney(w, s.quality));
                    return "NOT_UPGRADE";
                }
                int[] before = Catalogue.item(s.name).at(s.quality), after = Catalogue.item(s.name).at(++s.quality);
                s.str += after[0] - before[0];
                s.dex += after[1] - before[1];
                s.mnd += after[2] - before[2];
                s.con += after[3] - before[3];
                return "OK";
            }
        });
        GameServer.route("stock_gift", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Account to = w.byName(d.optString("Name").trim());
                if (to == null || to == a) return "NOT_USER";
                World.Stock s = own(w, a, d);
                if (s == null || s.price > 0) return "KO";
                if (w.stockCount(to.id) >= w.maxItems) return "NOT_STOCK";
                w.player.unequip(s);
                s.owner = to.id;
                return "OK";
            }
        });
        GameServer.route("mat", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                JSONObject o = new JSONObject();
                for (int m = 0; m < Catalogue.MATERIALS; m++) o.put("Mat" + (m + 1), a.mats[m]);
                return GameServer.json(a, o);
            }
        });
        // a recipe of the player's job: level, materials and room checked; gives the item at quality 1 and 10 exp per level
        GameServer.route("craft", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                Object[] r = null;
                for (Object[] x : Catalogue.RECIPES) if (x[0].equals(d.optString("ItemName")) && x[1].equals(a.job)) r = x;
                if (r == null) return "KO";
                int[] need = (int[]) r[3];
                int before = MapHandlers.level(a.exp);
                if (before < (Integer) r[2]) return "NOT_STATUS";
                for (int m = 0; m < Catalogue.MATERIALS; m++) if (a.mats[m] < need[m]) return "NOT_MAT";
                if (w.stockCount(a.id) >= w.maxItems) return "NOT_STOCK";
                for (int m = 0; m < Catalogue.MATERIALS; m++) a.mats[m] -= need[m];
                w.addStock(a.id, (String) r[0], 1);
                int exp = 10 * (Integer) r[2];
                a.exp += exp;
                int after = MapHandlers.level(a.exp);
                return GameServer.json(a, new JSONObject().put("Exp", exp).put("LevelUP", after > before).put("LevelGift", after > before ? after : 0));
            }
        });
        // the auction of a city: every item on sale there
        GameServer.route("stock_sale", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, String[]> e : w.player.sale.entrySet()) {
                    World.Stock s = w.stock.get(e.getKey());
                    if (s != null && s.price > 0 && e.getValue()[0].equalsIgnoreCase(d.optString("Location"))
                            && e.getValue()[2].equalsIgnoreCase(d.optString("Country"))) list.put(row(s));
                }
                return GameServer.json(a, list);
            }
        });
        GameServer.route("stock_buy", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Stock s = w.stock.get(d.optInt("StockID", 0));
                if (s == null || s.price <= 0 || s.owner != d.optInt("StockUserID", -1) || s.owner == a.id) return "NOT_ITEM";
                if (w.stockCount(a.id) >= w.maxItems) return "NOT_STOCK";
                if (a.money < s.price) return "NOT_MONEY";
                World.Account seller = w.accounts.get(s.owner);
                a.money -= s.price;
                if (seller != null) addMoney(w, seller, s.price);
                w.player.sale.remove(s.id);
                s.owner = a.id;
                s.price = 0;
                return "OK";
            }
        });
        // the shop: a catalogue item at quality 1 for its price (NOT_ITEM: no room)
        GameServer.route("shop", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                Catalogue.Item it = Catalogue.item(d.optString("ItemName"));
                if (it == null || it.price <= 0) return "KO";
                if (w.stockCount(a.id) >= w.maxItems) return "NOT_ITEM";
                if (a.money < it.price) return "NOT_MONEY";
                a.money -= it.price;
                w.addStock(a.id, it.name, 1);
                return "OK";
            }
        });
        // clan points of each top clan (its members' and affiliates' points), all time and today
        GameServer.route("leaderboard_clan_point", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                return GameServer.json(a, new JSONObject().put("LeaderGlobal", clanBoard(w, w.player.points))
                        .put("LeaderDaily", clanBoard(w, w.player.daily)));
            }
        });
        GameServer.route("leaderboard_user_win", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                return GameServer.json(a, winLose(w, d, false));
            }
        });
        GameServer.route("leaderboard_user_lose", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                return GameServer.json(a, winLose(w, d, true));
            }
        });
        GameServer.route("leaderboard_user_zone", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                return GameServer.json(a, zones(w, d, false));
            }
        });
        GameServer.route("leaderboard_clan_zone", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                return GameServer.json(a, zones(w, d, true));
            }
        });
    }

    /** Wins (Num) and losses (NumExtra) of the players in the request's city, country and anywhere, ranked by wins or losses. */
    static JSONObject winLose(World w, JSONObject d, final boolean lose) throws Exception {
        JSONObject o = new JSONObject();
        String[] scope = {"LeaderCity", "LeaderCountry", "LeaderGlobal"};
        for (int k = 0; k < 3; k++) {
            List<World.Account> list = new ArrayList<>();
            for (World.Account x : w.accounts.values())
                if (x.created && in(x.location, x.country, d, k) && (lose ? x.lose : x.win) > 0) list.add(x);
            Collections.sort(list, new Comparator<World.Account>() {
                public int compare(World.Account x, World.Account y) {
                    return lose ? y.lose - x.lose : y.win - x.win;
                }
            });
            JSONArray rows = new JSONArray();
            for (World.Account x : list) rows.put(playerRow(w, x, x.win).put("NumExtra", x.lose));
            o.put(scope[k], rows);
        }
        return o;
    }

    /** Whether a place is in scope k (0 the request's city, 1 its country, 2 anywhere). */
    static boolean in(String city, String country, JSONObject d, int k) {
        return k == 2 || (country.equalsIgnoreCase(d.optString("Country")) && (k == 1 || city.equalsIgnoreCase(d.optString("Location"))));
    }

    static JSONObject playerRow(World w, World.Account x, int num) throws Exception {
        World.Clan c = w.clans.get(w.topClanId(x));
        return new JSONObject().put("UserID", x.id).put("Name", x.name).put("ClanID", c == null ? 0 : c.id)
                .put("ClanName", c == null ? "1" : c.name).put("ClanFullName", c == null ? "" : c.fullName)
                .put("ClanColor", c == null ? 0 : c.color).put("Num", num);
    }

    static JSONObject clanRow(World.Clan c, int num) throws Exception {
        return new JSONObject().put("UserID", c.id).put("Name", c.fullName).put("ClanID", c.id).put("ClanName", c.name)
                .put("ClanFullName", c.fullName).put("ClanColor", c.color).put("Num", num);
    }

    /** Top clans ranked by the sum of their members' values. */
    static JSONArray clanBoard(World w, Map<Integer, Integer> perUser) throws Exception {
        Map<Integer, Integer> sum = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : perUser.entrySet()) {
            World.Account x = w.accounts.get(e.getKey());
            if (x != null) add(sum, w.topClanId(x), e.getValue());
        }
        return ranked(w, sum, true);
    }

    static void add(Map<Integer, Integer> count, int id, int n) {
        count.put(id, (count.containsKey(id) ? count.get(id) : 0) + n);
    }

    /** Rows of clans or players, highest count first (zero counts left out). */
    static JSONArray ranked(World w, final Map<Integer, Integer> count, boolean clans) throws Exception {
        List<Integer> ids = new ArrayList<>(count.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                return count.get(y) - count.get(x);
            }
        });
        JSONArray rows = new JSONArray();
        for (Integer id : ids) {
            if (count.get(id) <= 0) continue;
            if (clans && w.clans.get(id) != null) rows.put(clanRow(w.clans.get(id), count.get(id)));
            if (!clans && w.accounts.get(id) != null) rows.put(playerRow(w, w.accounts.get(id), count.get(id)));
        }
        return rows;
    }

    /** Owned cells (the map's) per player or top clan in the request's city, country and anywhere, with the city's and country's totals. */
    static JSONObject zones(World w, JSONObject d, boolean clans) throws Exception {
        JSONObject o = new JSONObject();
        String[] scope = {"LeaderCity", "LeaderCountry", "LeaderGlobal"};
        int[] total = new int[3];
        for (int k = 0; k < 3; k++) {
            Map<Integer, Integer> count = new LinkedHashMap<>();
            for (MapHandlers.Cell c : w.map.cells.values()) {
                World.Account x = w.accounts.get(c.userId);
                if (x == null || !in(c.location, c.country, d, k)) continue;
                total[k]++;
                add(count, clans ? w.topClanId(x) : x.id, 1);
            }
            o.put(scope[k], ranked(w, count, clans));
        }
        return o.put("CityCell", total[0]).put("CountryCell", total[1]);
    }
}
