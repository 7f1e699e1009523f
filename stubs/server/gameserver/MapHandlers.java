/*
 * Stand-in for the game's server: the map paths (zones, cells, fights for cells and banks, structures, revenue,
 * search) over a small seeded world around World.LAT/LON. Cells sit on the app's grid (lat multiples of 0.001,
 * lon multiples of 0.0014), keyed by their NW corner rounded to 4 decimals as the app does.
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MapHandlers {

    static final int LOCK = 300;          // s a cell stays locked after a fight
    static final int BANK_WAIT = 3600;    // s between two attacks on a bank

    /** An owned or fought cell; a free, untouched cell is absent. */
    static class Cell {
        double lat, lon;                  // NW corner
        int userId;                       // owner, 0 = nobody
        long lastAction;                  // unix s of the last fight on it
        int lastOpponent;
        long protectedUntil;              // unix s
        String address = "", location = World.CITY, adminArea = World.ADMIN_AREA, country = World.COUNTRY;
    }

    static class Structure {
        int type;                         // 1 HQ, 2 bank, 3 factory
        int clanId;                       // owning clan (= its boss's user id)
        int level = 1;
        double lat, lon;                  // NW corner of its cell
        String address = "", location = World.CITY, adminArea = World.ADMIN_AREA, country = World.COUNTRY;
        int hp, maxHp;                    // bank
        double money;                     // bank
        long start, lastAction, lastWithdraw;
        int[] mats = new int[9];          // factory stock of materials 1..9
        double[] prices = new double[9];  // factory prices of materials 1..9
    }

    /** This area's part of the world (World.map), seeded with it. */
    static class State {
        final Map<String, Cell> cells = new LinkedHashMap<>();
        final Map<String, Structure> structures = new LinkedHashMap<>();
        final List<String[]> zones = new ArrayList<>();
        final Map<Integer, String> locks = new HashMap<>();   // attacker -> cell key locked for his attack

        State(World w) {
            long now = World.now();
            zones.add(new String[]{World.CITY, World.ADMIN_AREA, World.COUNTRY});
            // the 4 x 4 cells around the device (45.4650, 9.1880): free ones are 45.466/9.1868 (value 3),
            // 45.466/9.1882 (8), 45.465/9.1882 (4) and 45.467/9.1896 (5)
            cell(45.466, 9.1896, 1, "Via Torino");
            cell(45.465, 9.1896, 1, "Via Arena");
            cell(45.467, 9.1868, 2, "Corso Genova");
            cell(45.464, 9.1854, 2, "Via Cesare Correnti").lastAction = now - 60;
            cell(45.464, 9.1868, 2, "Via Vigevano").protectedUntil = now + 3600;
            cell(45.464, 9.1882, 3, "Ripa di Porta Ticinese");
            structure(45.467, 9.1854, 1, 1, 2, "Via San Vincenzo");
            structure(45.466, 9.1854, 2, 1, 1, "Via Gian Giacomo Mora").money = 12000;
            structure(45.465, 9.1854, 3, 1, 1, "Via Cardinale Ascanio Sforza").mats = new int[]{5, 3, 0, 2, 0, 0, 1, 0, 0};
            structure(45.467, 9.1882, 2, 2, 2, "Via Santa Croce").money = 30000;
            structure(45.465, 9.1868, 1, 2, 1, "Via De Amicis");
            structure(45.464, 9.1896, 3, 3, 1, "Via Gola");
        }

        private Cell cell(double lat, double lon, int userId, String address) {
            Cell c = new Cell();
            c.lat = lat;
            c.lon = lon;
            c.userId = userId;
            c.address = address;
            cells.put(key(lat, lon), c);
            return c;
        }

        Structure structure(double lat, double lon, int type, int clanId, int level, String address) {
            Structure s = new Structure();
            s.lat = lat;
            s.lon = lon;
            s.type = type;
            s.clanId = clanId;
            s.level = level;
            s.address = address;
            s.maxHp = s.hp = type == 2 ? 100 * level : 0;
            s.start = World.now();
            structures.put(key(lat, lon), s);
            return s;
        }
    }

    /** The app's rounding (Revenge.roundCoord) and cell key (Cell.getKey). */
    static double round(double v) {
        return Double.parseDouble(String.format("%.4f", v).replace(",", "."));
    }

    static String key(double lat, double lon) {
        return round(lat) + "/" + round(lon);
    }

    /** The cell value the app shows (Cell.calculateCellValue): 4..9 = held by an NPC clan. */
    static int value(double lat0, double lon0) {
        int n = (int) Math.abs(round(lat0) * 10000 + round(lon0) * 10000);
        int t = (n / 10) % 2 != 0 ? (n % 2 != 0 ? -3 : 6) : 0;
        for (int m = n; m > 0; m /= 10) t += m % 10;
        while (t > 9) {
            int u = 0;
            for (int m = t; m > 0; m /= 10) u += m % 10;
            t = u;
        }
        return t;
    }

    static int level(int exp) {
        return (int) Math.floor(round(Math.pow(Math.max(exp, 1) * 1.25f, 0.34f)));
    }

    private static String cellKey(JSONObject d) {
        return key(d.optDouble("Lat", 0), d.optDouble("Lon", 0));
    }

    private static boolean sameClan(World w, int userA, int userB) {
        World.Account a = w.accounts.get(userA), b = w.accounts.get(userB);
        return a != null && b != null && w.topClanId(a) == w.topClanId(b);
    }

    private static Structure hq(World w, int clanId) {
        for (Structure s : w.map.structures.values()) if (s.clanId == clanId && s.type == 1) return s;
        return null;
    }

    static void register() {
        GameServer.route("clan_cell_info", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                JSONArray list = new JSONArray();
                for (String[] z : w.map.zones)
                    list.put(new JSONObject().put("Location", z[0]).put("AdminArea", z[1]).put("Country", z[2]));
                return GameServer.json(a, list);
            }
        });
        // known cells and structures whose NW corner lies from (Lat0, Lon0) to (Lat1, Lon1)
        GameServer.route("cell", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                double lat0 = round(d.optDouble("Lat0")), lon0 = round(d.optDouble("Lon0"));
                double lat1 = round(d.optDouble("Lat1")), lon1 = round(d.optDouble("Lon1"));
                long now = World.now();
                JSONArray list = new JSONArray();
                for (Cell c : w.map.cells.values()) {
                    if (c.lat > lat0 || c.lat < lat1 || c.lon < lon0 || c.lon > lon1) continue;
                    World.Account owner = w.accounts.get(c.userId);
                    World.Clan clan = owner == null ? null : w.clans.get(w.topClanId(owner));
                    list.put(row(c.lat, c.lon, owner == null ? 0 : owner.id, owner == null ? "" : owner.name, clan,
                            c.address, c.location, c.adminArea, c.country)
                            .put("LastAction", (int) Math.min(now - c.lastAction, Integer.MAX_VALUE))
                            .put("LastOpponent", c.lastOpponent).put("Protection", (int) Math.max(0, c.protectedUntil - now))
                            .put("StClanOwner", 0).put("StClanID", 0).put("StType", 0).put("StLevel", 0));
                }
                for (Structure s : w.map.structures.values()) {
                    if (s.lat > lat0 || s.lat < lat1 || s.lon < lon0 || s.lon > lon1) continue;
                    list.put(row(s.lat, s.lon, 0, "", w.clans.get(s.clanId), s.address, s.location, s.adminArea, s.country)
                            .put("LastAction", (int) Math.min(now - s.lastAction, Integer.MAX_VALUE)).put("LastOpponent", 0)
                            .put("Protection", 0).put("StClanOwner", s.clanId).put("StClanID", s.clanId)
                            .put("StType", s.type).put("StLevel", s.level));
                }
                return GameServer.json(a, list);
            }
        });
        // CellUserID (the owner the app shows), Lat, Lon: OK locks the cell for this attacker's /cell_attack
        GameServer.route("cell_lock", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                String k = cellKey(d);
                if (w.map.structures.containsKey(k)) return "KO";
                Cell c = w.map.cells.get(k);
                int owner = c == null ? 0 : c.userId;
                long now = World.now();
                if (d.optInt("CellUserID", -1) != owner) return "NOT_REFRESH";
                if (owner == a.id || sameClan(w, owner, a.id)) return "NOT_CLAN";
                if ((c != null && now - c.lastAction <= LOCK) || w.map.locks.containsValue(k)) return "BUSY";
                if (c != null && c.protectedUntil > now) return "NOT_PROTECT";
                if (owner == 0 && value(d.optDouble("Lat"), d.optDouble("Lon")) < 4) return "SALE";
                if (a.hp == 0 || a.stamina <= 0) return "NOT_HP_STA";
                w.map.locks.put(a.id, k);
                return "OK";
            }
        });
        // the fight for the cell locked by /cell_lock: the stronger side wins; a won cell becomes the attacker's
        GameServer.route("cell_attack", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                String k = cellKey(d);
                if (!k.equals(w.map.locks.remove(a.id))) return "KO";
                Cell c = cellAt(w, k, d);
                int v = value(c.lat, c.lon);
                World.Account def = w.accounts.get(c.userId);
                JSONObject fight = fight(w, a, def == null ? npc(v) : fighter(w, def), v);
                c.lastAction = World.now();
                c.lastOpponent = a.id;
                if (fight.getBoolean("Win")) {
                    if (def != null) w.mail(def.id, a.id, 2, d.optString("Address"), d.optString("Location"));
                    own(c, a.id, d);
                }
                return GameServer.json(a, fight.put("StHp", 0).put("StMaxHp", 0).put("StMoney", "0").put("StEsito", false));
            }
        });
        // a free cell below value 4 at value x CellPrice
        GameServer.route("cell_buy", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                String k = cellKey(d);
                Cell c = w.map.cells.get(k);
                int v = value(d.optDouble("Lat"), d.optDouble("Lon"));
                if (w.map.structures.containsKey(k) || (c != null && c.userId != 0) || v >= 4) return "NOT_EMPTY";
                double price = v * w.cellPrice;
                if (a.money < price) return "NOT_MONEY";
                a.money -= price;
                own(cellAt(w, k, d), a.id, d);
                return "OK";
            }
        });
        // a fight with the owning clan's boss; a win takes 100 hp off the bank, at 0 hp its money goes to the attacker
        GameServer.route("bank_attack", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                Structure s = w.map.structures.get(cellKey(d));
                if (s == null || s.type != 2) return "NOT_STRUCT";
                World.Account boss = w.accounts.get(s.clanId);
                if (boss == null || w.topClanId(boss) == w.topClanId(a)) return "KO";
                if (a.hp == 0 || a.stamina <= 0) return "NOT_STATUS";
                long now = World.now();
                if (now - s.lastAction < BANK_WAIT) return "NOT_TIME";
                if (s.hp <= 0 || s.money <= 0) return "NOT_ST_STATUS";
                JSONObject fight = fight(w, a, fighter(w, boss), 0);
                s.lastAction = now;
                double stolen = 0;
                if (fight.getBoolean("Win")) {
                    s.hp = Math.max(0, s.hp - 100);
                    if (s.hp == 0) {
                        stolen = s.money;
                        a.money = Math.min(w.maxMoney, a.money + stolen);
                        s.money = 0;
                        w.mail(boss.id, a.id, 3, s.address, s.location);
                    }
                }
                return GameServer.json(a, fight.put("StHp", s.hp).put("StMaxHp", s.maxHp)
                        .put("StMoney", String.valueOf((float) stolen)).put("StEsito", s.hp == 0));
            }
        });
        // Type 1 HQ (one per clan, free), 2 bank, 3 factory (BuildingPrice; as many of each as the HQ's level)
        GameServer.route("structure_create", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                String k = cellKey(d);
                int type = d.optInt("Type");
                Cell c = w.map.cells.get(k);
                if (type < 1 || type > 3) return "KO";
                if (w.map.structures.containsKey(k)) return "NOT_CREATE";
                if (c == null || c.userId == 0 || (c.userId != a.id && w.topClanId(w.accounts.get(c.userId)) != a.id))
                    return "NOT_CLAN";
                if (World.now() - c.lastAction <= LOCK) return "KO";
                Structure hq = hq(w, a.id);
                if (type == 1 && hq != null) return "NOT_NUM";
                if (type != 1) {
                    if (hq == null) return "NOT_HQ";
                    int n = 0;
                    for (Structure s : w.map.structures.values()) if (s.clanId == a.id && s.type == type) n++;
                    if (n >= hq.level) return "NOT_NUM";
                    if (a.money < w.buildingPrice) return "NOT_MONEY";
                    a.money -= w.buildingPrice;
                }
                w.map.cells.remove(k);
                Structure s = w.map.structure(c.lat, c.lon, type, a.id, 1, c.address);
                s.location = c.location;
                s.adminArea = c.adminArea;
                s.country = c.country;
                return "OK";
            }
        });
        // Level = the level the app shows; price as the app shows it (HQ L*L*P+2M, others L*(L+1)*P+2M-P)
        GameServer.route("structure_upgrade", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                Structure s = w.map.structures.get(cellKey(d));
                if (s == null) return "KO";
                if (s.clanId != a.id) return "NOT_CLAN";
                if (d.optInt("Level") != s.level) return "NOT_REFRESH";
                Structure hq = hq(w, a.id);
                if (s.type != 1 && (hq == null || s.level + 1 > hq.level)) return "NOT_HQ";
                double p = w.buildingPrice, l = s.level;
                double price = s.type == 1 ? l * l * p + 2000000 : l * (l + 1) * p + 2000000 - p;
                if (a.money < price) return "NOT_MONEY";
                a.money -= price;
                s.level++;
                if (s.type == 2) {
                    s.hp += 100;
                    s.maxHp += 100;
                }
                return "OK";
            }
        });
        // once a day: CellRevenue for each cell the player owns
        GameServer.route("revenue", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                long now = World.now();
                if (now - a.lastRevenue <= 86400) return "KO";
                double revenue = 0;
                for (Cell c : w.map.cells.values()) if (c.userId == a.id) revenue += w.cellRevenue;
                revenue = Math.min(revenue, w.maxMoney - a.money);
                a.money += revenue;
                a.lastRevenue = now;
                return GameServer.json(a, new JSONObject().put("Revenue", String.valueOf((float) revenue)));
            }
        });
        // a city's players (by cells held), the player's clan's cities, and the city's structures
        GameServer.route("find", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                String city = d.optString("Location"), country = d.optString("Country");
                int total = 0;
                Map<Integer, List<Cell>> players = new LinkedHashMap<>();
                Map<String, List<Cell>> cities = new LinkedHashMap<>();
                for (Cell c : w.map.cells.values()) {
                    World.Account owner = w.accounts.get(c.userId);
                    if (owner == null) continue;
                    if (c.location.equals(city) && c.country.equals(country)) {
                        total++;
                        if (!players.containsKey(owner.id)) players.put(owner.id, new ArrayList<Cell>());
                        players.get(owner.id).add(c);
                    }
                    if (w.topClanId(owner) == w.topClanId(a)) {
                        String place = c.location + "\n" + c.adminArea + "\n" + c.country;
                        if (!cities.containsKey(place)) cities.put(place, new ArrayList<Cell>());
                        cities.get(place).add(c);
                    }
                }
                JSONArray users = new JSONArray(), clanCities = new JSONArray(), structs = new JSONArray();
                for (List<Cell> held : players.values()) {
                    World.Account p = w.accounts.get(held.get(0).userId);
                    World.Clan clan = w.clans.get(w.topClanId(p));
                    users.put(new JSONObject().put("UserID", p.id).put("Name", p.name).put("ClanID", clan.id)
                            .put("ClanName", clan.name).put("ClanFullName", clan.fullName).put("ClanColor", clan.color)
                            .put("Num", held.size()).put("Lat", held.get(0).lat).put("Lon", held.get(0).lon));
                }
                for (List<Cell> held : cities.values()) {
                    Cell c = held.get(0);
                    clanCities.put(new JSONObject().put("Location", c.location).put("AdminArea", c.adminArea)
                            .put("Country", c.country).put("Num", held.size()).put("Lat", c.lat).put("Lon", c.lon));
                }
                for (int type = 1; type <= 3; type++)
                    for (Structure s : w.map.structures.values()) {
                        if (s.type != type || !s.location.equals(city) || !s.country.equals(country)) continue;
                        World.Clan clan = w.clans.get(s.clanId);
                        structs.put(new JSONObject().put("Name", s.address).put("ClanFullName", clan.fullName)
                                .put("ClanID", clan.id).put("ClanName", clan.name).put("ClanColor", clan.color)
                                .put("Num", s.type).put("Level", s.level).put("Lat", s.lat).put("Lon", s.lon));
                    }
                return GameServer.json(a, new JSONObject().put("CityCell", total).put("UserCity", users)
                        .put("ClanCity", clanCities).put("StructCity", structs));
            }
        });
    }

    /** The keys of a /cell row that come from the owner, its clan and the address. */
    private static JSONObject row(double lat, double lon, int userId, String userName, World.Clan clan, String address,
                                  String location, String adminArea, String country) throws Exception {
        return new JSONObject().put("Lat", lat).put("Lon", lon).put("UserID", userId).put("UserName", userName)
                .put("ClanID", clan == null ? 0 : clan.id).put("Name", clan == null ? "" : clan.name)
                .put("FullName", clan == null ? "" : clan.fullName).put("Color", clan == null ? 0 : clan.color)
                .put("Address", address).put("Location", location).put("AdminArea", adminArea).put("Country", country);
    }

    /** The cell at the request's Lat/Lon, stored when new. */
    private static Cell cellAt(World w, String k, JSONObject d) {
        Cell c = w.map.cells.get(k);
        if (c == null) {
            c = new Cell();
            c.lat = round(d.optDouble("Lat"));
            c.lon = round(d.optDouble("Lon"));
            w.map.cells.put(k, c);
        }
        return c;
    }

    /** The cell becomes the user's, at the address the app sent with the request. */
    private static void own(Cell c, int userId, JSONObject d) {
        c.userId = userId;
        c.address = d.optString("Address");
        c.location = d.optString("Location");
        c.adminArea = d.optString("AdminArea");
        c.country = d.optString("Country");
    }

    /** One side of a fight: profile, stats (class + job + items worn) and hit points (con x 8). */
    private static final class Fighter {
        int id, clanColor, str, dex, mnd, con, hp, maxHp;
        String name, clazz, job, clanName;

        int power() {
            return str + dex + mnd + con;
        }

        JSONObject profile() throws Exception {
            return new JSONObject().put("UserID", id).put("Name", name).put("Class", clazz).put("Job", job)
                    .put("ClanName", clanName).put("ClanColor", String.valueOf(clanColor));
        }
    }

    private static Fighter fighter(World w, World.Account a) {
        Fighter f = new Fighter();
        f.id = a.id;
        f.name = a.name;
        f.clazz = a.clazz;
        f.job = a.job;
        World.Clan clan = w.clans.get(w.topClanId(a));
        f.clanName = clan == null ? "1" : clan.name;
        f.clanColor = clan == null ? 0 : clan.color;
        for (Object[] r : Catalogue.CLASSES) if (r[0].equals(a.clazz)) add(f, (Integer) r[1], (Integer) r[2], (Integer) r[4], (Integer) r[3]);
        for (Object[] r : Catalogue.JOBS) if (r[0].equals(a.job)) add(f, (Integer) r[1], (Integer) r[2], (Integer) r[4], (Integer) r[3]);
        for (int id : w.player.slots(a.id)) {   // what is worn, as StatsFragment adds it
            World.Stock s = w.stock.get(id);
            if (s != null) add(f, s.str, s.dex, s.mnd, s.con);
        }
        f.maxHp = f.con * 8;
        f.hp = a.hp < 0 || a.hp > f.maxHp ? f.maxHp : a.hp;
        return f;
    }

    /** The NPC gang holding a free cell of value v (>= 4): 2v+1 in every stat. */
    private static Fighter npc(int v) {
        Fighter f = new Fighter();
        f.name = "";
        f.clazz = (String) Catalogue.CLASSES[v % 3][0];
        f.job = (String) Catalogue.JOBS[v % 3][0];
        f.clanName = "1";
        add(f, 2 * v + 1, 2 * v + 1, 2 * v + 1, 2 * v + 1);
        f.maxHp = f.hp = f.con * 8;
        return f;
    }

    private static void add(Fighter f, int str, int dex, int mnd, int con) {
        f.str += str;
        f.dex += dex;
        f.mnd += mnd;
        f.con += con;
    }

    /**
     * The fight JSON (MapFragment.fightResultAlert, FightActivity): the stronger side wins (a tie goes to the
     * defender) in three turns; the attacker pays a stamina point, keeps the hit points left and, on a win,
     * gains experience and money. v = cell value (0 for a bank).
     */
    private static JSONObject fight(World w, World.Account a, Fighter def, int v) throws Exception {
        Fighter att = fighter(w, a);
        boolean win = att.power() > def.power();
        Fighter winner = win ? att : def, loser = win ? def : att;
        float hit = loser.hp / 3f, back = (float) winner.maxHp * loser.power() / winner.power() / 6f;
        JSONArray turns = new JSONArray();
        for (int t = 1; t <= 3; t++) {
            turns.put(turn(t, att, t % 2 == 1, win ? hit : back));
            turns.put(turn(t, def, t % 2 == 0, win ? back : hit));
        }
        int attHp = win ? Math.max(0, Math.round(att.hp - 3 * back)) : 0;
        int exp = win ? (def.id > 0 ? 10 : 5 + 2 * v) : 0;
        double money = win ? w.cellRevenue * Math.max(v, 2) : 0;
        int before = level(a.exp);
        a.exp += exp;
        a.money = Math.min(w.maxMoney, a.money + money);
        a.hp = attHp;
        a.stamina--;
        if (win) a.win++;
        else a.lose++;
        boolean levelUp = level(a.exp) > before;
        int attGP = win ? 3 : 1, defGP = win ? 1 : 3;
        w.player.earn(att.id, attGP);
        if (def.id > 0) w.player.earn(def.id, defGP);
        return new JSONObject().put("Win", win).put("Exp", exp).put("Money", String.valueOf((float) money))
                .put("AttGP", attGP).put("DefGP", defGP).put("LevelUP", levelUp).put("LevelGift", levelUp ? 2 : 0)
                .put("AttProfile", att.profile()).put("DefProfile", def.profile())
                .put("AttStr", att.str).put("AttDex", att.dex).put("AttMnd", att.mnd).put("AttCon", att.con).put("AttTeam", false)
                .put("DefStr", def.str).put("DefDex", def.dex).put("DefMnd", def.mnd).put("DefCon", def.con)
                .put("AttHp", att.hp).put("DefHp", def.hp).put("AttMaxHp", att.maxHp).put("DefMaxHp", def.maxHp)
                .put("Turns", turns);
    }

    private static JSONObject turn(int num, Fighter f, boolean physical, float damage) throws Exception {
        String code = "SHT";
        for (Object[] s : Catalogue.SKILLS)
            if (s[3].equals(f.job) && s[1].equals(physical ? "P" : "M")) code = (String) s[0];
        return new JSONObject().put("Num", num).put("Skill", new JSONObject().put("Code", code).put("Type", physical ? "P" : "M"))
                .put("UserID", f.id).put("Damage", String.valueOf(damage)).put("Special", false);
    }
}
