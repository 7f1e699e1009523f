/*
 * Stand-in for the game's server: account paths (profile, wizard, password, device data, purchases, clan
 * member list, joining a clan by invite).
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountHandlers {

    static void register() {
        GameServer.route("profile", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                World.Clan own = w.clans.get(a.id), top = w.clans.get(w.topClanId(a));
                boolean aff = own != null && own.parent > 0;
                JSONObject o = new JSONObject();
                o.put("BlockVersion", World.blockVersion);
                o.put("AppVersion", World.appVersion);
                o.put("Name", a.name);
                o.put("ClanName", top == null ? "" : top.name);
                o.put("ClanFullName", top == null ? "" : top.fullName);
                o.put("ClanColor", top == null ? 0 : top.color);
                o.put("ClanID", top == null ? 0 : top.id);
                o.put("MyClanID", aff ? own.id : 0);
                o.put("MyClanName", aff ? own.name : "");
                o.put("MyClanFullName", aff ? own.fullName : "");
                o.put("MyClanColor", aff ? own.color : 0);
                o.put("Money", String.valueOf((float) a.money));
                o.put("Stamina", a.stamina);
                o.put("Class", a.clazz);
                o.put("Job", a.job);
                o.put("Exp", a.exp);
                o.put("Hp", a.hp);
                o.put("Win", a.win);
                o.put("Lose", a.lose);
                o.put("LastRevenue", a.lastRevenue);
                o.put("LastDiffRevenue", World.now() - a.lastRevenue);
                o.put("Jail", a.jail);
                o.put("MaxMoney", w.maxMoney);
                o.put("MaxMembers", w.maxMembers);
                o.put("MaxItems", w.maxItems);
                return GameServer.json(a, o);
            }
        });
        // the wizard: character and own clan (logo number, full name, colour)
        GameServer.route("account_create", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                String name = d.optString("Name").trim(), full = d.optString("ClanFullName").trim();
                String clazz = d.optString("Class"), job = d.optString("Job");
                if (a.created || name.isEmpty() || full.isEmpty() || !Catalogue.isClass(clazz) || !Catalogue.isJob(job))
                    return "KO";
                int logo, color;
                try {
                    logo = Integer.parseInt(d.optString("ClanName"));
                    color = Integer.parseInt(d.optString("ClanColor"));
                } catch (NumberFormatException e) {
                    return "KO";
                }
                if (w.byName(name) != null) return "NAME_USED";
                for (World.Clan c : w.clans.values()) if (c.fullName.equalsIgnoreCase(full)) return "CLAN_NAME_USED";
                a.created = true;
                a.name = name;
                a.clazz = clazz;
                a.job = job;
                a.money = 100000;
                a.stamina = 40;
                a.exp = 1;
                a.hp = -1;
                a.lastRevenue = World.now();
                w.clan(a.id, String.valueOf(logo), full, color, 0);
                return "OK";
            }
        });
        GameServer.route("change_pass", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                if (d.optString("Pass").isEmpty()) return "KO";
                a.pass = d.optString("Pass");
                return "OK";
            }
        });
        GameServer.route("user_data_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                a.location = d.optString("Location");
                a.adminArea = d.optString("AdminArea");
                a.country = d.optString("Country");
                a.deviceId = d.optString("DeviceID");
                return "OK";
            }
        });
        GameServer.route("token_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                a.token = d.optString("GCM");
                return "OK";
            }
        });
        // everyone in the player's clan (its boss and affiliates), the player included
        GameServer.route("clan_user_list", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                JSONArray list = new JSONArray();
                int top = w.topClanId(a);
                for (World.Account m : w.accounts.values())
                    if (m.created && w.topClanId(m) == top)
                        list.put(new JSONObject().put("UserID", m.id).put("Name", m.name).put("Class", m.clazz).put("Job", m.job));
                return GameServer.json(a, list);
            }
        });
        // purchases (Sku, Token, Timestamp): the store's token must be there
        GameServer.route("credit_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                double money = d.optDouble("Money", 0);
                if (d.optString("Token").isEmpty() || !(money > 0)) return "KO";
                a.money = Math.min(w.maxMoney, a.money + money);
                return "OK";
            }
        });
        GameServer.route("stamina_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                int stamina = d.optInt("Stamina", 0);
                if (d.optString("Token").isEmpty() || stamina <= 0) return "KO";
                a.stamina += stamina;
                return "OK";
            }
        });
        GameServer.route("hp_update", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                if (d.optString("Token").isEmpty() || !d.has("Hp")) return "KO";
                a.hp = d.optInt("Hp", -1);   // -1 = full
                return "OK";
            }
        });
        // a random catalogue item of the given quality into the player's stock (an achievement's gift)
        GameServer.route("stock_random", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                int quality = d.optInt("Quality", 0);
                if (quality < 1) return "KO";
                if (w.stockCount(a.id) >= w.maxItems) return "NOT_STOCK";
                w.addStock(a.id, Catalogue.ITEMS.get(w.random.nextInt(Catalogue.ITEMS.size())).name, quality);
                return "OK";
            }
        });
        // accept an invite (MessageID): the player's clan joins the sender's clan
        GameServer.route("clan_change", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Mail m = invite(w, a, d, false);
                if (m == null) return "FORB";
                return join(w, a, w.accounts.get(m.from), m);
            }
        });
        // accept a reverse invite: the sender's clan joins the player's clan
        GameServer.route("clan_reverse_change", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Mail m = invite(w, a, d, true);
                if (m == null) return "FORB";
                return join(w, w.accounts.get(m.from), a, m);
            }
        });
    }

    private static World.Mail invite(World w, World.Account a, JSONObject d, boolean reverse) {
        World.Mail m = w.mails.get(d.optInt("MessageID", 0));
        if (m == null || m.to != a.id || m.type != 1 || "reverse".equals(m.message) != reverse) return null;
        return m;
    }

    /** joiner's clan (and the clans affiliated to it) become affiliates of host's clan. */
    private static String join(World w, World.Account joiner, World.Account host, World.Mail m) {
        if (joiner == null || host == null || w.clans.get(joiner.id) == null) return "FORB";
        if (System.currentTimeMillis() - m.time > 7 * 86400000L) return "TIME";
        int top = w.topClanId(host);
        if (top == w.topClanId(joiner)) return "KO";
        int members = 0;
        for (World.Account x : w.accounts.values()) if (x.created && w.topClanId(x) == top) members++;
        if (members >= w.maxMembers) return "NOT_CLAN";
        for (World.Clan c : w.clans.values()) if (c.parent == joiner.id) c.parent = top;
        w.clans.get(joiner.id).parent = top;
        return "OK";
    }
}
