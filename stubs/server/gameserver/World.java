/*
 * Stand-in for the game's server: its in-memory state (accounts, clans, mail, events, stock), seeded with a small
 * world around one place in Milan. Fields are package-visible so the handler files of each area can use them.
 */
package gameserver;

import android.app.Application;

import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class World {

    public static final double LAT = 45.4650, LON = 9.1880;
    public static final String CITY = "Milan", ADMIN_AREA = "Lombardy", COUNTRY = "Italy";

    // the app's resources server_version and versionName (read once from the Robolectric application)
    static int blockVersion = 1;
    static String appVersion = "1.0";
    private static boolean versionsRead;

    // game rules sent with every login
    int cellPrice = 5000, cellRevenue = 500, itemPrice = 50, upgradePrice = 1000, buildingPrice = 20000,
            itemGap = 10, maxMoney = 100000000, maxMembers = 10, maxItems = 20;
    // the news notice of the login reply (English), shown for noticeDays from noticeTime
    String notice = "Milan is up for grabs: take its zones before the rival gangs do.";
    long noticeTime = System.currentTimeMillis() - 86400000L;
    int noticeDays = 7;

    public static class Account {
        int id;
        String email, pass, key;          // pass = md5 of the password
        boolean created;                  // false until /account_create (the wizard)
        String name = "", clazz = "", job = "";
        int exp = 1, hp = -1, stamina = 40, win, lose;   // hp -1 = full
        double money = 100000;
        long lastRevenue;                 // unix s
        String jail = "";                 // "yyyy-MM-dd HH:mm:ss" UTC while jailed
        boolean blocked;
        String deviceId = "", token = "", location = "", adminArea = "", country = "";
        double lat, lon;                  // where the player stands
        int[] mats = new int[9];          // materials 1..9
    }

    /** A clan: id = its boss's user id, name = logo number, parent = the clan it is affiliated to (0 = none). */
    public static class Clan {
        int id, color, parent;
        String name, fullName;
    }

    public static class Mail {
        int id, to, from, type;           // type 0 normal, 1 invite, 2 lost zone, 3 bank
        String subject, message, date;    // date "yyyy-MM-dd HH:mm:ss" UTC
        long time;                        // ms
    }

    public static class Stock {
        int id, owner, quality, str, dex, mnd, con;
        String name;
        double price;                     // > 0: on auction
    }

    public static class Reward {
        int points, quality;
        String item;
        double money;

        Reward(int points, String item, int quality, double money) {
            this.points = points;
            this.item = item;
            this.quality = quality;
            this.money = money;
        }
    }

    public static class Event {
        int num;
        String title;
        long end;                         // unix s
        boolean enabled;
        Map<Integer, Integer> points = new HashMap<>();   // user id -> points
        List<Reward> rewards = new ArrayList<>();
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Clan> clans = new LinkedHashMap<>();
    final Map<Integer, Mail> mails = new LinkedHashMap<>();
    final Map<Integer, Stock> stock = new LinkedHashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final Random random = new Random(7);
    // the areas' own state, each kept in its handler file
    final MapHandlers.State map;
    final ClanHandlers.State clan;
    final PlayerHandlers.State player;
    private int nextId = 100;

    World() {
        long now = now();
        Account boss = player(1, "boss@game.example", "Vito", "AFR", "HIT", LAT, LON);
        boss.money = 250000;
        boss.exp = 120;
        boss.win = 6;
        boss.lose = 2;
        boss.lastRevenue = now - 2 * 86400;
        boss.mats = new int[]{3, 2, 2, 1, 0, 1, 1, 0, 0};
        Account rival = player(2, "rival@game.example", "Nero", "ITA", "MED", 45.4700, 9.1900);
        rival.money = 180000;
        rival.exp = 60;
        rival.win = 3;
        rival.lose = 4;
        rival.lastRevenue = now - 3600;
        Account tony = player(3, "tony@game.example", "Tony", "RUS", "TEC", 45.4630, 9.1850);
        tony.exp = 20;
        tony.win = 1;
        tony.lose = 1;
        clan(1, "12", "Navigli Gang", 0xFFC62828, 0);
        clan(2, "37", "Brera Crew", 0xFF1565C0, 0);
        clan(3, "5", "Duomo Boys", 0xFF2E7D32, 1);
        addStock(1, "Baseball Bat", 2);
        addStock(1, "Flat Cap", 1);
        addStock(2, "Leather Jacket", 1);
        mail(1, 2, 0, "Truce?", "Meet me at the Duomo at noon.");
        mail(2, 1, 1, "Navigli Gang", "");
        event(10, "Conquer Milan", now + 3 * 86400, 30, 10)
                .rewards.add(new Reward(10, "Flat Cap", 1, 0));
        events.get(10).rewards.add(new Reward(25, "Baseball Bat", 2, 0));
        events.get(10).rewards.add(new Reward(50, "", 0, 50000));
        event(11, "Master crafter", now + 6 * 86400, 5, 0).rewards.add(new Reward(5, "Lucky Coin", 1, 0));
        events.get(11).rewards.add(new Reward(20, "Bazooka", 1, 0));
        event(12, "Bank heist", now - 86400, 12, 0).rewards.add(new Reward(10, "", 0, 20000));
        event(13, "", 0, 0, 0).enabled = false;
        event(14, "", 0, 0, 0).enabled = false;
        map = new MapHandlers.State(this);
        clan = new ClanHandlers.State(this);
        player = new PlayerHandlers.State(this);
    }

    private Account player(int id, String email, String name, String clazz, String job, double lat, double lon) {
        Account a = new Account();
        a.id = id;
        a.email = email;
        a.pass = EncryptionUtils.md5("secret");
        a.key = EncryptionUtils.md5("key:" + email);
        a.created = true;
        a.name = name;
        a.clazz = clazz;
        a.job = job;
        a.lat = lat;
        a.lon = lon;
        a.location = CITY;
        a.adminArea = ADMIN_AREA;
        a.country = COUNTRY;
        accounts.put(id, a);
        return a;
    }

    Clan clan(int id, String name, String fullName, int color, int parent) {
        Clan c = new Clan();
        c.id = id;
        c.name = name;
        c.fullName = fullName;
        c.color = color;
        c.parent = parent;
        clans.put(id, c);
        return c;
    }

    Mail mail(int to, int from, int type, String subject, String message) {
        Mail m = new Mail();
        m.id = newId();
        m.to = to;
        m.from = from;
        m.type = type;
        m.subject = subject;
        m.message = message;
        m.time = System.currentTimeMillis();
        m.date = date(m.time);
        mails.put(m.id, m);
        return m;
    }

    /** A stock row of a catalogue item at the given quality (Catalogue.Item.at). */
    Stock addStock(int owner, String item, int quality) {
        int[] at = Catalogue.item(item).at(quality);
        Stock s = new Stock();
        s.id = newId();
        s.owner = owner;
        s.name = item;
        s.quality = quality;
        s.str = at[0];
        s.dex = at[1];
        s.mnd = at[2];
        s.con = at[3];
        stock.put(s.id, s);
        return s;
    }

    private Event event(int num, String title, long end, int bossPoints, int rivalPoints) {
        Event e = new Event();
        e.num = num;
        e.title = title;
        e.end = end;
        e.enabled = true;
        if (bossPoints > 0) e.points.put(1, bossPoints);
        if (rivalPoints > 0) e.points.put(2, rivalPoints);
        events.put(num, e);
        return e;
    }

    /** A new e-mail signs up: the account waits for the wizard (/account_create). */
    Account register(String email, String pass) {
        Account a = new Account();
        a.id = newId();
        a.email = email;
        a.pass = pass;
        a.key = EncryptionUtils.md5(email + ":" + System.nanoTime());
        accounts.put(a.id, a);
        return a;
    }

    int newId() {
        return nextId++;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    Account byName(String name) {
        for (Account a : accounts.values()) if (a.created && a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    /** The clan the player belongs to: the one their own clan is affiliated to, else their own. */
    int topClanId(Account a) {
        Clan own = clans.get(a.id);
        return own != null && own.parent > 0 ? own.parent : a.id;
    }

    int stockCount(int owner) {
        int n = 0;
        for (Stock s : stock.values()) if (s.owner == owner) n++;
        return n;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    /** server_version and versionName of the app, from the Robolectric application when there is one. */
    static void readAppVersions() {
        if (versionsRead) return;
        try {
            Application app = RuntimeEnvironment.getApplication();
            int id = app.getResources().getIdentifier("server_version", "string", app.getPackageName());
            if (id != 0) blockVersion = Integer.parseInt(app.getString(id));
            appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            versionsRead = true;
        } catch (Exception e) {
            // no application yet: keep the defaults, try again later
        }
    }
}
