/*
 * Stand-in for the game's server: the plain paths /login, /social and /reset_pass (form fields in, a status word
 * or plain JSON out).
 */
package gameserver;

import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

class LoginHandlers {

    /** User, Pass (md5), DeviceID, AppVersion, BlockVersion. A new e-mail signs up (Method "register"). */
    static String login(World w, Map<String, String> p) throws JSONException {
        String user = p.get("User"), pass = p.get("Pass");
        if (user == null || pass == null || user.isEmpty() || pass.isEmpty()) return "KO";
        if (!versionOk(p)) return "VERSION_ERROR";
        if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()) return "EMAIL_ERROR";
        World.Account a = w.byEmail(user);
        if (a == null) a = w.register(user, pass);
        else if (!a.pass.equals(pass)) return "PWD_ERROR";
        return reply(w, a, p, false);
    }

    /** GoogleToken "gtoken:<e-mail>" (the sign-in stand-in's token): that e-mail's account, made if new. */
    static String social(World w, Map<String, String> p) throws JSONException {
        String token = p.get("GoogleToken");
        if (token == null || !token.startsWith("gtoken:") || token.length() == 7) return "KO";
        if (!versionOk(p)) return "VERSION_ERROR";
        String email = token.substring(7);
        World.Account a = w.byEmail(email);
        if (a == null) a = w.register(email, "");
        return reply(w, a, p, true);
    }

    static String resetPass(World w, Map<String, String> p) {
        String user = p.get("User");
        return user != null && w.byEmail(user) != null ? "OK" : "KO";
    }

    private static boolean versionOk(Map<String, String> p) {
        try {
            return Integer.parseInt(p.get("BlockVersion")) >= World.blockVersion;
        } catch (Exception e) {
            return false;
        }
    }

    private static String reply(World w, World.Account a, Map<String, String> p, boolean username) throws JSONException {
        if (a.blocked) return "ACCOUNT_ERROR";
        if (a.jail.compareTo(World.date(System.currentTimeMillis())) > 0) return "ACCOUNT_JAIL";
        if (p.get("DeviceID") != null) a.deviceId = p.get("DeviceID");
        JSONObject o = new JSONObject();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(w.noticeTime);
        o.put("Notice", new JSONArray().put(new JSONObject().put("Lang", "en").put("Message", w.notice)
                .put("Date", day).put("Duration", w.noticeDays)));
        o.put("UserID", a.id);
        o.put("Key", a.key);
        o.put("CellPrice", w.cellPrice);
        o.put("CellRevenue", w.cellRevenue);
        o.put("ItemPrice", w.itemPrice);
        o.put("UpgradePrice", w.upgradePrice);
        o.put("BuildingPrice", w.buildingPrice);
        o.put("ItemGap", w.itemGap);
        o.put("MaxMoney", w.maxMoney);
        o.put("MaxMembers", w.maxMembers);
        o.put("MaxItems", w.maxItems);
        o.put("Method", a.created ? "login" : "register");
        Catalogue.put(o);
        if (username) o.put("Username", a.email);
        return o.toString();
    }
}
