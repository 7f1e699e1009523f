/*
 * Stand-in for the game's server: missions (slot 1 = the week's leader by wins, slots 10..14 = the world's events)
 * and the rewards of one event.
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

class EventHandlers {

    static void register() {
        GameServer.route("event", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                JSONArray list = new JSONArray();
                World.Account lead = null;
                for (World.Account x : w.accounts.values())
                    if (x.created && (lead == null || x.win > lead.win)) lead = x;
                World.Clan clan = lead == null ? null : w.clans.get(w.topClanId(lead));
                // time left in the week (it ends Monday 00:00 UTC)
                Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                end.set(Calendar.HOUR_OF_DAY, 0);
                end.set(Calendar.MINUTE, 0);
                end.set(Calendar.SECOND, 0);
                do end.add(Calendar.DATE, 1); while (end.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
                long left = end.getTimeInMillis() / 1000 - World.now();
                list.put(new JSONObject().put("Num", 1).put("Enabled", 1).put("Name", lead == null ? "" : lead.name)
                        .put("ClanFullName", clan == null ? "" : clan.fullName).put("ClanName", clan == null ? "1" : clan.name)
                        .put("ClanColor", clan == null ? 0 : clan.color)
                        .put("Hours", left / 3600).put("Minutes", left % 3600 / 60));
                for (World.Event e : w.events.values())
                    list.put(new JSONObject().put("Num", e.num).put("Enabled", e.enabled ? 1 : 0).put("Event", e.title)
                            .put("Expire", e.end - World.now()));
                return GameServer.json(a, list);
            }
        });
        // Num: the player's points in that event and its rewards
        GameServer.route("event_reward", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                World.Event e = w.events.get(d.optInt("Num", 0));
                if (e == null || !e.enabled) return "KO";
                JSONArray rewards = new JSONArray();
                for (World.Reward r : e.rewards)
                    rewards.put(new JSONObject().put("Points", r.points).put("ItemName", r.item)
                            .put("ItemQuality", r.quality).put("Money", String.valueOf((float) r.money)));
                Integer points = e.points.get(a.id);
                return GameServer.json(a, new JSONObject().put("Points", points == null ? 0 : points).put("Rewards", rewards));
            }
        });
    }
}
