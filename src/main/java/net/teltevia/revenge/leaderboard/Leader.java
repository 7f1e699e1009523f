/*
 * Holds one leaderboard row (a player or a clan) as boxed fields and flattens it to and from an
 * Android Parcel, so lists of rows can be passed between components or saved in instance state.
 * The adapter in this package uses id to decide the row kind: an id above zero is an entry row,
 * and an id of zero or less is a header whose name and clan_full_name become the title and count
 * texts.
 */
package net.teltevia.revenge.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;

public class Leader implements Parcelable {

    /**
     * Android creates Parcelable objects through this public static field; createFromParcel hands
     * the whole read to the private Parcel constructor, and newArray only allocates an empty typed
     * array.
     */
    public static final Creator<Leader> CREATOR = new Creator<Leader>() {
        @Override
        public Leader createFromParcel(Parcel in) {
            return new Leader(in);
        }

        @Override
        public Leader[] newArray(int size) {
            return new Leader[size];
        }
    };

    private Integer id;
    private String name;
    private Integer clan_id;
    private String clan_name;
    private String clan_full_name;
    private Float value;
    private Integer num;
    private Integer num_extra;
    private Float perc;
    private Integer clan_color;
    private Integer is_clan;

    /**
     * Builds a header-style row: id is 0, so LeaderAdapter.getItemViewType returns -1 and the row
     * is drawn with the header layout, showing name as the title and clan_full_name as the count.
     * The numeric fields are zeroed so writeToParcel never unboxes a null, and 0xffffffff is
     * opaque white in ARGB.
     */
    public Leader(String name, String clan_full_name) {
        this.id = 0;
        this.name = name;
        this.clan_id = 0;
        this.clan_name = "";
        this.clan_full_name = clan_full_name;
        this.clan_color = 0xffffffff;
        this.perc = 0f;
        this.num = 0;
        this.num_extra = 0;
        this.value = 0f;
        this.is_clan = 0;
    }

    /**
     * Stores every argument as given, with no checks; each boxed number must be non-null because
     * writeToParcel and the adapter's comparisons unbox them.
     */
    public Leader(Integer id, String name, Integer clan_id, String clan_name, String clan_full_name, Integer clan_color, Float perc, Integer num, Integer num_extra, Float value, Integer is_clan) {
        super();

        this.id = id;
        this.name = name;
        this.clan_id = clan_id;
        this.clan_name = clan_name;
        this.clan_full_name = clan_full_name;
        this.clan_color = clan_color;
        this.perc = perc;
        this.num = num;
        this.num_extra = num_extra;
        this.value = value;
        this.is_clan = is_clan;

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (id, name, clan_id,
     * clan_name, clan_full_name, clan_color, perc, num, num_extra, value, is_clan); adding or
     * moving a field in one method without the other shifts every later value.
     */
    private Leader(Parcel in) {
        id = in.readInt();
        name = in.readString();
        clan_id = in.readInt();
        clan_name = in.readString();
        clan_full_name = in.readString();
        clan_color = in.readInt();
        perc = in.readFloat();
        num = in.readInt();
        num_extra = in.readInt();
        value = in.readFloat();
        is_clan = in.readInt();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getClanId() {
        return clan_id;
    }

    public void setClanId(Integer clan_id) {
        this.clan_id = clan_id;
    }

    public String getClanName() {
        return clan_name;
    }

    public void setClanName(String clan_name) {
        this.clan_name = clan_name;
    }

    public String getClanFullName() {
        return clan_full_name;
    }

    public void setClanFullName(String clan_full_name) {
        this.clan_full_name = clan_full_name;
    }

    public Integer getClanColor() {
        return clan_color;
    }

    public void setClanColor(Integer clan_color) {
        this.clan_color = clan_color;
    }

    public Float getPerc() {
        return perc;
    }

    public void setPerc(Float perc) {
        this.perc = perc;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Integer getNumExtra() {
        return num_extra;
    }

    public void setNumExtra(Integer num_extra) {
        this.num_extra = num_extra;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public Integer getIsClan() {
        return is_clan;
    }

    public void setIsClan(Integer is_clan) {
        this.is_clan = is_clan;
    }

    /**
     * Produces id, a space, then name, so id 3 with name "Ace" gives "3 Ace".
     */
    @Override
    public String toString() {
        StringBuilder toStrBuilder = new StringBuilder();
        toStrBuilder.append(id);
        toStrBuilder.append(" ");
        toStrBuilder.append(name);
        return toStrBuilder.toString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boxed Integer or Float is auto-unboxed here, so a null number throws
        // NullPointerException; the strings may be null because writeString and readString carry
        // null through.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(clan_id);
        dest.writeString(clan_name);
        dest.writeString(clan_full_name);
        dest.writeInt(clan_color);
        dest.writeFloat(perc);
        dest.writeInt(num);
        dest.writeInt(num_extra);
        dest.writeFloat(value);
        dest.writeInt(is_clan);
    }
}
