package net.teltevia.revenge.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable stat row (STR, DEX, MND, CON). value is the base value; a positive value2 is the
 * value with bonuses, shown as "value / value2". descr is the help text shown on a tap.
 */
public class Stats implements Parcelable {
    private Integer id;
    private String name;
    private Integer value;
    private Integer value2;
    private String descr;

    public Stats(int id, String name, Integer value, Integer value2, String descr) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.value2 = value2;
        this.descr = descr;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Stats(Parcel in) {
        id = in.readInt();
        name = in.readString();
        value = in.readInt();
        value2 = in.readInt();
        descr = in.readString();
    }

    public static final Creator<Stats> CREATOR = new Creator<Stats>() {
        @Override
        public Stats createFromParcel(Parcel in) {
            return new Stats(in);
        }

        @Override
        public Stats[] newArray(int size) {
            return new Stats[size];
        }
    };

    public String getName() {
        return name;
    }

    public Integer getValue() {
        return value;
    }

    public Integer getValue2() {
        return value2;
    }

    public void setValue2(Integer value2) {
        this.value2 = value2;
    }

    public String getDescr() {
        return descr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // value and value2 are unboxed here, so they must not be null.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(value);
        dest.writeInt(value2);
        dest.writeString(descr);
    }
}
