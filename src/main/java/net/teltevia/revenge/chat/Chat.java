/*
 * Holds one chat message with its sender and clan details, and carries it in two forms: an Android
 * Parcel and a compact JSON object. The short constructor builds an item with only an id and a
 * name and fills every other field with fixed defaults, while the long one sets all ten fields.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them. Adding,
 * removing or reordering a field in one place without the other shifts every later value.
 */
package net.teltevia.revenge.chat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat implements Parcelable {
    private String id;
    private Integer user_id;
    private Integer clan_id;
    private String name;
    private String clan_full_name;
    private String clan_name;
    private Integer clan_color;
    private String msg;
    private String date;
    private Long timestamp;


    /**
     * Every default here is non-null, so writeToParcel and getJsonMessage work on such an object
     * without further setup; clan_name is the non-empty text "1" and clan_color is -1.
     */
    public Chat(String id, String name) {
        this.id = id;
        this.user_id = 0;
        this.clan_id = 0;
        this.name = name;
        this.clan_full_name = "";
        this.clan_name = "1";
        this.clan_color = -1;
        this.msg = "";
        this.date = "";
        this.timestamp = 0L;
    }

    public Chat(String id, Integer user_id, Integer clan_id, String name, String clan_full_name, String clan_name, Integer clan_color, String msg, String date, Long timestamp) {
        this.id = id;
        this.user_id = user_id;
        this.clan_id = clan_id;
        this.name = name;
        this.clan_full_name = clan_full_name;
        this.clan_name = clan_name;
        this.clan_color = clan_color;
        this.msg = msg;
        this.date = date;
        this.timestamp = timestamp;
    }


    /**
     * Called only through CREATOR; the read order mirrors writeToParcel field by field, and
     * readInt and readLong results are boxed into the Integer and Long fields.
     */
    private Chat(Parcel source) {
        this.id = source.readString();
        this.user_id = source.readInt();
        this.clan_id = source.readInt();
        this.name = source.readString();
        this.clan_full_name = source.readString();
        this.clan_name = source.readString();
        this.clan_color = source.readInt();
        this.msg = source.readString();
        this.date = source.readString();
        this.timestamp = source.readLong();

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getUserId() {
        return user_id;
    }

    public void setUserId(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getClanId() {
        return clan_id;
    }

    public void setClanId(Integer clan_id) {
        this.clan_id = clan_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClanFullName() {
        return clan_full_name;
    }

    public void setClanFullName(String clan_full_name) {
        this.clan_full_name = clan_full_name;
    }

    public String getClanName() {
        return clan_name;
    }

    public void setClanName(String clan_name) {
        this.clan_name = clan_name;
    }

    public Integer getClanColor() {
        return clan_color;
    }

    public void setClanColor(Integer clan_color) {
        this.clan_color = clan_color;
    }

    public String getMessage() {
        return msg;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * Builds the payload from seven fields under short keys ("id" holds user_id, then n, cid, cl,
     * cc, cn, m); the chat id, date and timestamp are left out. If put throws, the error is
     * printed and the object built so far is returned.
     */
    public JSONObject getJsonMessage() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", this.user_id);
            o.put("n", this.name);
            o.put("cid", this.clan_id);
            o.put("cl", this.clan_name);
            o.put("cc", this.clan_color);
            o.put("cn", this.clan_full_name);
            o.put("m", this.msg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return o;
    }

    @Override
    public String toString() {
        // Joins the id and message with one space; for example, id "a1" and msg "hi" give "a1 hi".
        return id + " " + msg;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt and writeLong unbox the four number fields, so user_id, clan_id, clan_color and
        // timestamp must not be null when the object is written.
        dest.writeString(id);
        dest.writeInt(user_id);
        dest.writeInt(clan_id);
        dest.writeString(name);
        dest.writeString(clan_full_name);
        dest.writeString(clan_name);
        dest.writeInt(clan_color);
        dest.writeString(msg);
        dest.writeString(date);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
