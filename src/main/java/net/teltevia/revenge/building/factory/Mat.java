package net.teltevia.revenge.building.factory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable material row: id 1..9 is the material, id 0 a header whose descr is shown as its
 * count text. num is the stock, price the unit price (0 = not for sale).
 */
public class Mat implements Parcelable {
    private Integer id;
    private String name;
    private String descr;
    private Integer num;
    private Float price;

    public Mat(int id, String name, String descr, int num, float price) {
        this.id = id;
        this.name = name;
        this.descr = descr;
        this.num = num;
        this.price = price;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Mat(Parcel in) {
        id = in.readInt();
        name = in.readString();
        descr = in.readString();
        num = in.readInt();
        price = in.readFloat();
    }

    public static final Creator<Mat> CREATOR = new Creator<Mat>() {
        @Override
        public Mat createFromParcel(Parcel in) {
            return new Mat(in);
        }

        @Override
        public Mat[] newArray(int size) {
            return new Mat[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // num and price are unboxed here, so the setters must not be given null.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(descr);
        dest.writeInt(num);
        dest.writeFloat(price);
    }
}
