/*
 * Carries one player or zone row between screens through a Parcel. The two-argument constructor
 * delegates to the five-argument one with empty rank and race and a zero score, and that one
 * starts every place field and descr as an empty string; setters later change only rank, descr and
 * the place fields. The Parcel constructor and writeToParcel must keep the same field order, since
 * reads take values by position.
 */
package net.teltevia.revenge.clan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable player or zone row. Id -3 makes ProfileAdapter draw it as a header. rank is the
 * label shown, rank_int the score the label is picked from; race holds the class code.
 */
public class Profile implements Parcelable {
    /**
     * Boxed, yet written with writeInt, so a null id makes writeToParcel throw.
     */
    private Integer id;
    private String name;
    private String rank;
    private Integer rank_int;
    private String race;
    private String descr;
    private String locality;
    private String adminarea;
    private String country;

    public Profile(Integer id, String name) {
        // For example, new Profile(5, 'x') gets rank '', rank_int 0 and race ''.
        this(id, name, "", 0, "");
    }

    /**
     * The place fields and descr start empty and are filled in through their setters.
     */
    public Profile(Integer id, String name, String rank, int rankInt, String race) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.rank_int = rankInt;
        this.race = race;
        this.descr = "";
        this.locality = "";
        this.adminarea = "";
        this.country = "";
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Profile(Parcel in) {
        // Reads are positional: adding a field means inserting it at the same place here and in
        // writeToParcel.
        id = in.readInt();
        name = in.readString();
        rank = in.readString();
        rank_int = in.readInt();
        race = in.readString();
        descr = in.readString();
        locality = in.readString();
        adminarea = in.readString();
        country = in.readString();
    }

    /**
     * The platform finds this by the name CREATOR to rebuild Profile objects and arrays from a
     * Parcel.
     */
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public Integer getRankInt() {
        return rank_int;
    }

    public String getRace() {
        return race;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getAdminarea() {
        return adminarea;
    }

    public void setAdminarea(String adminarea) {
        this.adminarea = adminarea;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(rank);
        dest.writeInt(rank_int);
        dest.writeString(race);
        // writeString accepts null, so a field a setter set to null comes back as null.
        dest.writeString(descr);
        dest.writeString(locality);
        dest.writeString(adminarea);
        dest.writeString(country);
    }
}
