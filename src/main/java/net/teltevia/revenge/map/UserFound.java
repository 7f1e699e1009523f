/*
 * Holds one search-result row and moves it between components as a Parcelable; a row with id 0 is
 * drawn by the adapter as a header. Both public constructors give every field a non-null value,
 * filling with zeros, -1 or empty strings what they are not passed. writeToParcel and the private
 * Parcel constructor handle the fields in one fixed order, and CREATOR uses that order to rebuild
 * items when the fragment's argument list is restored.
 */
package net.teltevia.revenge.map;

import android.os.Parcel;
import android.os.Parcelable;

public class UserFound implements Parcelable {
    private Integer id;
    private String name;
    private Integer clan_id;
    private String clan_name;
    private String clan_full_name;
    private Integer clan_color;
    private Integer num;
    private Float perc;
    private Double lat;
    private Double lon;
    private String locality;
    private String adminarea;
    private String country;
    private String descr;

    /**
     * Builds a row with id 0, which the adapter draws as a header: name becomes its title and
     * clanName, stored as clan_full_name, becomes its count text.
     */
    public UserFound(String name, String clanName) {
        this.id = 0;
        this.name = name;
        this.clan_id = 0;
        this.clan_name = "";
        this.clan_full_name = clanName;
        this.clan_color = -1;
        this.num = 0;
        this.perc = 0f;
        this.lat = 0d;
        this.lon = 0d;
        this.locality = "";
        this.adminarea = "";
        this.country = "";
        this.descr = "";
    }

    /**
     * Location fields and descr start empty and are filled through their setters.
     */
    public UserFound(Integer id, String name, Integer clanId, String clanName, String clanFullName, Integer clanColorId, Integer num, Float perc, Double lat, Double lon) {
        this.id = id;
        this.name = name;
        this.clan_id = clanId;
        this.clan_name = clanName;
        this.clan_full_name = clanFullName;
        this.clan_color = clanColorId;
        this.num = num;
        this.perc = perc;
        this.lat = lat;
        this.lon = lon;
        this.locality = "";
        this.adminarea = "";
        this.country = "";
        this.descr = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other, or values land in the wrong fields.
     */
    private UserFound(Parcel in) {
        id = in.readInt();
        name = in.readString();
        clan_id = in.readInt();
        clan_name = in.readString();
        clan_full_name = in.readString();
        clan_color = in.readInt();
        num = in.readInt();
        perc = in.readFloat();
        lat = in.readDouble();
        lon = in.readDouble();
        locality = in.readString();
        adminarea = in.readString();
        country = in.readString();
        descr = in.readString();
    }

    /**
     * Used by Bundle.getParcelableArrayList to rebuild each list element from its parcel.
     */
    public static final Creator<UserFound> CREATOR = new Creator<UserFound>() {
        @Override
        public UserFound createFromParcel(Parcel in) {
            return new UserFound(in);
        }

        @Override
        public UserFound[] newArray(int size) {
            return new UserFound[size];
        }
    };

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

    public void setClanId(Integer clanId) {
        this.clan_id = clanId;
    }

    public String getClanName() {
        return clan_name;
    }

    public void setClanName(String clanName) {
        this.clan_name = clanName;
    }

    public String getClanFullName() {
        return clan_full_name;
    }

    public void setClanFullName(String clanFullName) {
        this.clan_full_name = clanFullName;
    }

    public Integer getClanColor() {
        return clan_color;
    }

    public void setClanColor(Integer clanColor) {
        this.clan_color = clanColor;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Float getPerc() {
        return perc;
    }

    public void setPerc(Float perc) {
        this.perc = perc;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String Locality) {
        this.locality = Locality;
    }

    public String getAdminarea() {
        return adminarea;
    }

    public void setAdminarea(String Adminarea) {
        this.adminarea = Adminarea;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String Country) {
        this.country = Country;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Integer, Float and Double fields are unboxed here, so each must be non-null when the
        // object is parceled.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(clan_id);
        dest.writeString(clan_name);
        dest.writeString(clan_full_name);
        dest.writeInt(clan_color);
        dest.writeInt(num);
        dest.writeFloat(perc);
        dest.writeDouble(lat);
        dest.writeDouble(lon);

        dest.writeString(locality);
        dest.writeString(adminarea);
        dest.writeString(country);
        dest.writeString(descr);
    }

    @Override
    public String toString() {
        // Gives the id and name joined by a space, e.g. id 57 and name "abc" give "57 abc".
        return id + " " + name;
    }

}
