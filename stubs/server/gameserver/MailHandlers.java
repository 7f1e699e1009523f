/*
 * Stand-in for the game's server: the mailbox (list, send or invite, delete).
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class MailHandlers {

    static void register() {
        // the player's mail, newest first; Limit (optional) = how many
        GameServer.route("mailbox", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) throws Exception {
                List<World.Mail> mine = new ArrayList<>();
                for (World.Mail m : w.mails.values()) if (m.to == a.id) mine.add(m);
                Collections.reverse(mine);
                int limit = d.optInt("Limit", 0);
                JSONArray list = new JSONArray();
                for (World.Mail m : mine) {
                    if (limit > 0 && list.length() == limit) break;
                    World.Account from = w.accounts.get(m.from);
                    World.Clan clan = from == null ? null : w.clans.get(w.topClanId(from));
                    list.put(new JSONObject().put("ID", m.id).put("ClanID", clan == null ? 0 : clan.id)
                            .put("FromID", m.from).put("FromName", from == null ? "" : from.name)
                            .put("ClanName", clan == null ? "1" : clan.name).put("ClanColor", clan == null ? 0 : clan.color)
                            .put("Type", m.type).put("Subject", m.subject).put("Message", m.message).put("Date", m.date));
                }
                return GameServer.json(a, list);
            }
        });
        // ToID or ToName, Type (0 message, 1 invite: Message "reverse" for a reverse invite), Subject, Message
        GameServer.route("mailbox_create", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                World.Account to = d.optInt("ToID", 0) > 0 ? w.accounts.get(d.optInt("ToID")) : w.byName(d.optString("ToName"));
                if (to == null || !to.created || to == a) return "NOT_USER";
                int type = d.optInt("Type", -1);
                String subject = d.optString("Subject"), message = d.optString("Message");
                if (type == 1) {
                    World.Clan clan = w.clans.get(w.topClanId(a));
                    if (clan == null) return "KO";
                    if (subject.isEmpty()) subject = clan.fullName;   // the clan the invite is about
                } else if (type != 0 || subject.isEmpty() || message.isEmpty()) {
                    return "KO";
                }
                w.mail(to.id, a.id, type, subject, message);
                return "OK";
            }
        });
        // MessageID, or -1 for all the player's mail
        GameServer.route("mailbox_delete", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                int id = d.optInt("MessageID", 0);
                boolean done = false;
                for (Iterator<World.Mail> i = w.mails.values().iterator(); i.hasNext(); ) {
                    World.Mail m = i.next();
                    if (m.to == a.id && (id == -1 || m.id == id)) {
                        i.remove();
                        done = true;
                    }
                }
                return done ? "OK" : "KO";
            }
        });
        // all the player's mail of one Type from one sender (FromID)
        GameServer.route("mailbox_delete_group", new GameServer.Handler() {
            @Override
            public String handle(World w, World.Account a, JSONObject d) {
                int from = d.optInt("FromID", 0), type = d.optInt("Type", -1);
                boolean done = false;
                for (Iterator<World.Mail> i = w.mails.values().iterator(); i.hasNext(); ) {
                    World.Mail m = i.next();
                    if (m.to == a.id && m.from == from && m.type == type) {
                        i.remove();
                        done = true;
                    }
                }
                return done ? "OK" : "KO";
            }
        });
    }
}
