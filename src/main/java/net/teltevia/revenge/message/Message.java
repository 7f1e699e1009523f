/*
 * Holds one mailbox message as plain fields and lets it cross Android component boundaries as a
 * Parcelable. The Parcel constructor and writeToParcel form a matching pair: CREATOR rebuilds a
 * message by reading back the same eleven values in the same order they were written. The type
 * codes below pick how MessageActivity presents and handles each message.
 */
package net.teltevia.revenge.message;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Message implements Parcelable {
    /**
     * Type codes stored in the type field; MessageActivity compares against these to choose the
     * subject, body and buttons it shows.
     */
    public static final int MESSAGE_NORMAL = 0;
    public static final int MESSAGE_INVITE = 1;
    public static final int MESSAGE_LOSE = 2;
    public static final int MESSAGE_BANK = 3;

    /**
     * Required by Parcelable; each unmarshalled message is built through the private Parcel
     * constructor, so field order there must stay in step with writeToParcel.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel parcel) {
            return new Message(parcel);
        }

        @Override
        public Message[] newArray(int i) {
            return new Message[i];
        }
    };

    private Integer id;
    private Integer clan_id;
    private Integer from_id;
    private String from_name;
    private String clan_name;
    private Integer clan_color;
    private Integer type;
    private String subject;
    private String msg;
    private String date;
    private Integer unread;

    /**
     * Defaults give an empty, unread message: clan_color starts at -1 instead of 0, unread at 1,
     * and type at MESSAGE_NORMAL.
     */
    public Message() {
        this.id = 0;
        this.clan_id = 0;
        this.from_id = 0;
        this.from_name = "";
        this.clan_name = "";
        this.clan_color = -1;
        this.type = 0;
        this.subject = "";
        this.msg = "";
        this.date = "";
        this.unread = 1;
    }

    public Message(Integer id, Integer clan_id, Integer from_id,
                   String from_name, String clan_name, Integer clan_color, Integer type, String subject,
                   String msg, String date, Integer unread) {
        this.id = id;
        this.clan_id = clan_id;
        this.from_id = from_id;
        this.from_name = from_name;
        this.clan_name = clan_name;
        this.clan_color = clan_color;
        this.type = type;
        this.subject = subject;
        this.msg = msg;
        this.date = date;
        this.unread = unread;
    }

    /**
     * Reads ints and strings in exactly the order writeToParcel writes them (id, clan_id, from_id,
     * from_name, clan_name, clan_color, type, subject, msg, date, unread); adding or reordering a
     * field means changing both places together.
     */
    private Message(Parcel in) {
        id = in.readInt();
        clan_id = in.readInt();
        from_id = in.readInt();
        from_name = in.readString();
        clan_name = in.readString();
        clan_color = in.readInt();
        type = in.readInt();
        subject = in.readString();
        msg = in.readString();
        date = in.readString();
        unread = in.readInt();
    }

    // Getters e Setters
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getClanId() {
        return clan_id;
    }

    public void setClanId(Integer clan_id) {
        this.clan_id = clan_id;
    }

    public Integer getFromId() {
        return from_id;
    }

    public void setFromId(Integer from_id) {
        this.from_id = from_id;
    }

    public String getFromName() {
        return from_name;
    }

    public void setFromName(String from_name) {
        this.from_name = from_name;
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

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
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

    public Integer getUnread() {
        return unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    @Override
    public String toString() {
        // Joins sender name and subject with one space, so a sender "admin" and subject "Hi" give
        // "admin Hi".
        return from_name + " " + subject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each Integer field is unboxed by writeInt, so every Integer field must be non-null before
     * the message is parceled; strings may be null because writeString accepts them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(clan_id);
        dest.writeInt(from_id);
        dest.writeString(from_name);
        dest.writeString(clan_name);
        dest.writeInt(clan_color);
        dest.writeInt(type);
        dest.writeString(subject);
        dest.writeString(msg);
        dest.writeString(date);
        dest.writeInt(unread);
    }
}
