/*
 * A drawer entry that moves between components as a Parcel; its fields are set once in the
 * constructor and read back in the same order they are written.
 */
package net.teltevia.revenge.navigation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable drawer entry: icon drawable id, title and an optional description.
 */
public class ItemMenu implements Parcelable {
    /**
     * A primitive, so no unboxing can fail when it is written.
     */
    private int res;
    private String name;
    /**
     * May be null; writeString and readString carry null through.
     */
    private String descr;

    public ItemMenu(int res, String name, String descr) {
        this.res = res;
        this.name = name;
        this.descr = descr;
    }

    private ItemMenu(Parcel in) {
        res = in.readInt();
        name = in.readString();
        descr = in.readString();
    }

    /**
     * Looked up by this exact name when entries are read back from a Parcel.
     */
    public static final Creator<ItemMenu> CREATOR = new Creator<ItemMenu>() {
        @Override
        public ItemMenu createFromParcel(Parcel in) {
            return new ItemMenu(in);
        }

        @Override
        public ItemMenu[] newArray(int size) {
            return new ItemMenu[size];
        }
    };

    public int getRes() {
        return res;
    }

    public String getName() {
        return name;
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
        dest.writeInt(res);
        dest.writeString(name);
        dest.writeString(descr);
    }
}
