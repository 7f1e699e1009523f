/*
 * Stand-in for the game's server: the clan, team, buildings and player-info paths.
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ClanHandlers {

    /** This area's part of the world (World.clan), seeded with it. */
    static class State {
        final Map<Integer, int[]> teams = new HashMap<>();       // user id -> {member1, member2} (0 = empty)
        final Map<String, long[]> sales = new HashMap<>();        // factory key -> {sales, unix s of the last}

        State(World w) {
        }
    }

    static void register() {
        // the player's clan tree: members (ClanID = the clan each one's own clan belongs to) and zones
        GameServer.route("clan", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                int top = w.topClanId(a);
                boolean aff = top != a.id;
                JSONArray users = new JSONArray();
                List<Integer> own = new ArrayList<>(), affiliate = new ArrayList<>();
                for (World.Account m : w.accounts.values()) {
                    if (!m.created || w.topClanId(m) != top) continue;
                    users.put(new JSONObject().put("UserID", m.id).put("ClanID", w.topClanId(m)).put("Name", m.name)
                            .put("Win", m.win).put("Lose", m.lose).put("Class", m.clazz).put("Job", m.job));
                    (aff ? affiliate : own).add(m.id);
                }
                if (aff) own.add(a.id);
                List<Integer> me = new ArrayList<>();
                me.add(a.id);
                return GameServer.json(a, new JSONObject().put("UserList", users).put("ClanCell", zones(w, affiliate))
                        .put("ClanCell2", zones(w, own)).put("UserCell", zones(w, me)));
            }
        });
        // the player's own clan: logo number (Name), full name, colour
        GameServer.route("clan_update", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) {
                World.Clan own = w.clans.get(a.id);
                String full = d.optString("FullName").trim();
                int logo = d.optInt("Name", 0);
                if (own == null || full.isEmpty() || logo < 1 || logo > 1714 || !d.has("Color")) return "KO";
                for (World.Clan c : w.clans.values())
                    if (c != own && c.fullName.equalsIgnoreCase(full)) return "CLAN_NAME_USED";
                own.name = String.valueOf(logo);
                own.fullName = full;
                own.color = d.optInt("Color");
                return "OK";
            }
        });
        // payroll: Money taken from the boss and split evenly among the other members of the clan they lead
        GameServer.route("credit_for_rank", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) {
                double money = d.optDouble("Money", 0);
                List<World.Account> members = new ArrayList<>();
                for (World.Account m : w.accounts.values())
                    if (m != a && m.created && w.topClanId(m) == a.id) members.add(m);
                if (!(money > 0) || members.isEmpty()) return "KO";
                if (a.money < money) return "NOT_MONEY";
                a.money -= money;
                for (World.Account m : members) m.money = Math.min(w.maxMoney, m.money + money / members.size());
                return "OK";
            }
        });
        // PlayerID 0: the player's own clan leaves the clan it belongs to; else the boss kicks that member's clan
        GameServer.route("clan_leave", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) {
                int id = d.optInt("PlayerID", -1);
                World.Clan c = w.clans.get(id == 0 ? a.id : id);
                if (c == null || c.parent == 0 || (id != 0 && c.parent != a.id)) return "KO";
                c.parent = 0;
                return "OK";
            }
        });
        GameServer.route("team", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                return GameServer.json(a, team(w, a));
            }
        });
        // Member1/Member2: ids of clan mates (0 = empty slot)
        GameServer.route("team_update", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                int[] t = {d.optInt("Member1", -1), d.optInt("Member2", -1)};
                for (int m : t) {
                    World.Account x = w.accounts.get(m);
                    if (m != 0 && (x == null || x == a || w.topClanId(x) != w.topClanId(a))) return "KO";
                }
                if (t[0] != 0 && t[0] == t[1]) return "KO";
                w.clan.teams.put(a.id, t);
                return GameServer.json(a, team(w, a));
            }
        });
        // StructClan: the player's own clan; StructAff: the clan it belongs to (while affiliated)
        GameServer.route("find_all_structure", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                int top = w.topClanId(a);
                return GameServer.json(a, new JSONObject().put("StructClan", structures(w, a.id))
                        .put("StructAff", top == a.id ? new JSONArray() : structures(w, top)));
            }
        });
        GameServer.route("find_structure", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                return GameServer.json(a, structures(w, d.optInt("ClanID", 0)));
            }
        });
        // times in seconds since the last withdraw / attack
        GameServer.route("bank", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                MapHandlers.Structure s = at(w, d, 2);
                if (s == null) return "KO";
                return GameServer.json(a, new JSONObject().put("StartDate", World.date(s.start * 1000))
                        .put("Money", String.valueOf((float) s.money)).put("Hp", s.hp).put("MaxHp", s.maxHp)
                        .put("LastWithdraw", World.now() - s.lastWithdraw).put("LastAction", World.now() - s.lastAction));
            }
        });
        // the owner empties the safe, once a day, unless it has been robbed
        GameServer.route("bank_withdraw", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) {
                MapHandlers.Structure s = at(w, d, 2);
                if (s == null) return "NOT_STRUCT";
                if (s.clanId != a.id) return "KO";
                if (World.now() - s.lastWithdraw < 86400) return "NOT_TIME";
                if (s.hp <= 0 || s.money <= 0) return "NOT_ST_STATUS";
                a.money = Math.min(w.maxMoney, a.money + s.money);
                s.money = 0;
                s.lastWithdraw = World.now();
                return "OK";
            }
        });
        // stock and prices; the shop is open (Enabled) while the owning clan keeps an HQ; NumAccess = sales
        GameServer.route("factory", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                MapHandlers.Structure s = at(w, d, 3);
                if (s == null) return "KO";
                long[] sales = sales(w, s);
                boolean open = open(w, s);
                JSONObject o = new JSONObject().put("CurrentLevel", s.level).put("StartDate", World.date(s.start * 1000))
                        .put("LastAccessDate", sales[1] == 0 ? "" : World.date(sales[1] * 1000)).put("NumAccess", sales[0])
                        .put("Enabled", open).put("Descr", open ? "" : "Closed: the clan has no HQ.");
                for (int i = 0; i < 9; i++)
                    o.put("Mat" + (i + 1), s.mats[i]).put("PzMat" + (i + 1), String.valueOf((float) s.prices[i]));
                return GameServer.json(a, o);
            }
        });
        // the owner sets all nine prices (NOT_UPDATE when none changes)
        GameServer.route("factory_price", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) {
                MapHandlers.Structure s = at(w, d, 3);
                if (s == null) return "KO";
                if (s.clanId != a.id) return "NOT_CLAN";
                double[] p = new double[9];
                for (int i = 0; i < 9; i++) {
                    p[i] = d.optDouble("PzMat" + (i + 1), -1);
                    if (!(p[i] >= 0)) return "KO";
                }
                if (java.util.Arrays.equals(p, s.prices)) return "NOT_UPDATE";
                s.prices = p;
                return "OK";
            }
        });
        // Num units of material Mat (1..9): paid to the factory's owner, added to the buyer's materials
        GameServer.route("factory_buy", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) {
                MapHandlers.Structure s = at(w, d, 3);
                int mat = d.optInt("Mat", 0), num = d.optInt("Num", 0);
                if (s == null || !open(w, s) || mat < 1 || mat > 9 || num < 1 || num > s.mats[mat - 1] || !(s.prices[mat - 1] > 0))
                    return "KO";
                double cost = s.prices[mat - 1] * num;
                if (a.money < cost) return "NOT_MONEY";
                World.Account owner = w.accounts.get(s.clanId);
                a.money -= cost;
                if (owner != null) owner.money = Math.min(w.maxMoney, owner.money + cost);
                a.mats[mat - 1] += num;
                s.mats[mat - 1] -= num;
                long[] sales = sales(w, s);
                sales[0]++;
                sales[1] = World.now();
                return "OK";
            }
        });
        // another player's card; outside the player's clan it costs UpgradePrice. ClanInfo "1": the whole clan's zones
        GameServer.route("profile_player", new GameServer.Handler() {
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                World.Account p = w.accounts.get(d.optInt("PlayerID", 0));
                if (p == null || !p.created) return "KO";
                if (w.topClanId(p) != w.topClanId(a)) {
                    if (a.money < w.upgradePrice) return "NOT_MONEY";
                    a.money -= w.upgradePrice;
                }
                World.Clan c = w.clans.get(w.topClanId(p));
                int[] t = w.clan.teams.get(p.id);
                int[] st = stats(p);
                List<Integer> owners = new ArrayList<>();
                for (World.Account m : w.accounts.values())
                    if (m == p || ("1".equals(d.optString("ClanInfo")) && w.topClanId(m) == w.topClanId(p))) owners.add(m.id);
                JSONObject profile = new JSONObject().put("Name", p.name).put("ClanName", c == null ? "" : c.name)
                        .put("ClanFullName", c == null ? "" : c.fullName).put("ClanColor", c == null ? 0 : c.color)
                        .put("Class", p.clazz).put("Job", p.job).put("Exp", p.exp).put("Win", p.win).put("Lose", p.lose)
                        .put("Team", t != null && (t[0] > 0 || t[1] > 0))
                        .put("Str", st[0]).put("Dex", st[1]).put("Mnd", st[2]).put("Con", st[3]);
                return GameServer.json(a, new JSONObject().put("Profile", profile).put("Cell", zones(w, owners)));
            }
        });
    }

    /** Str, Dex, Mnd, Con of a player: class plus job. */
    static int[] stats(World.Account p) {
        int[] s = new int[4];
        for (Object[][] table : new Object[][][]{Catalogue.CLASSES, Catalogue.JOBS})
            for (Object[] r : table)
                if (r[0].equals(p.clazz) || r[0].equals(p.job)) {
                    s[0] += (Integer) r[1];
                    s[1] += (Integer) r[2];
                    s[2] += (Integer) r[4];
                    s[3] += (Integer) r[3];
                }
        return s;
    }

    /** The /team reply: a slotted member joins (Joined) while they have stamina left. */
    private static JSONObject team(World w, World.Account a) throws Exception {
        int[] t = w.clan.teams.containsKey(a.id) ? w.clan.teams.get(a.id) : new int[2];
        JSONObject o = new JSONObject();
        for (int i = 0; i < 2; i++) {
            World.Account m = w.accounts.get(t[i]);
            int[] st = m == null ? new int[4] : stats(m);
            String n = String.valueOf(i + 1);
            o.put("Member" + n, m == null ? 0 : m.id).put("Name" + n, m == null ? "" : m.name)
                    .put("Class" + n, m == null ? "" : m.clazz).put("Job" + n, m == null ? "" : m.job)
                    .put("Str" + n, st[0]).put("Dex" + n, st[1]).put("Mnd" + n, st[2]).put("Con" + n, st[3])
                    .put("Joined" + n, m != null && m.stamina > 0);
        }
        return o;
    }

    /** A clan's structures, in the order they stand in the world. */
    private static JSONArray structures(World w, int clanId) throws Exception {
        JSONArray list = new JSONArray();
        for (MapHandlers.Structure s : w.map.structures.values()) {
            if (s.clanId != clanId) continue;
            World.Clan c = w.clans.get(s.clanId);
            list.put(new JSONObject().put("ClanID", s.clanId).put("ClanName", c == null ? "1" : c.name)
                    .put("ClanColor", c == null ? 0 : c.color).put("Num", s.type).put("Level", s.level)
                    .put("Lat", s.lat).put("Lon", s.lon).put("Location", s.location).put("AdminArea", s.adminArea)
                    .put("Country", s.country));
        }
        return list;
    }

    /** The structure of that type on the cell of data's Lat/Lon. */
    private static MapHandlers.Structure at(World w, JSONObject d, int type) {
        MapHandlers.Structure s = w.map.structures.get(MapHandlers.key(d.optDouble("Lat", 0), d.optDouble("Lon", 0)));
        return s != null && s.type == type ? s : null;
    }

    private static boolean open(World w, MapHandlers.Structure f) {
        for (MapHandlers.Structure s : w.map.structures.values()) if (s.type == 1 && s.clanId == f.clanId) return true;
        return false;
    }

    private static long[] sales(World w, MapHandlers.Structure s) {
        String k = MapHandlers.key(s.lat, s.lon);
        if (!w.clan.sales.containsKey(k)) w.clan.sales.put(k, new long[2]);
        return w.clan.sales.get(k);
    }

    /** Zones of the owners' cells: {Num cells, Location, AdminArea, Country} per place. */
    private static JSONArray zones(World w, List<Integer> owners) throws Exception {
        Map<String, Integer> count = new LinkedHashMap<>();
        Map<String, String[]> place = new HashMap<>();
        for (MapHandlers.Cell c : w.map.cells.values()) {
            if (!owners.contains(c.userId)) continue;
            String[] z = {c.location, c.adminArea, c.country};
            String k = z[0] + "|" + z[1] + "|" + z[2];
            count.put(k, count.containsKey(k) ? count.get(k) + 1 : 1);
            place.put(k, z);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            String[] z = place.get(e.getKey());
            list.put(new JSONObject().put("Num", e.getValue()).put("Location", z[0]).put("AdminArea", z[1]).put("Country", z[2]));
        }
        return list;
    }
}
