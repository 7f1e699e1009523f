package net.teltevia.revenge.summary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable event reward row. An empty type makes RewardAdapter draw it as the header (name
 * plus points); type "MONEY" is a money-only reward. state 1 means the points were reached.
 */
public class Reward implements Parcelable {
    private Integer points;
    private String name;
    private String type;
    private Integer quality;
    private Float money;
    private Integer state;

    /**
     * Builds a header row: empty type, name and points set afterwards.
     */
    public Reward() {
        this(0, "", "", 0, 0f, 0);
    }

    public Reward(Integer points, String name, String type, Integer quality, Float money, int state) {
        this.points = points;
        this.name = name;
        this.type = type;
        this.quality = quality;
        this.money = money;
        this.state = state;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Reward(Parcel in) {
        points = in.readInt();
        name = in.readString();
        type = in.readString();
        quality = in.readInt();
        money = in.readFloat();
        state = in.readInt();
    }

    public static final Creator<Reward> CREATOR = new Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel in) {
            return new Reward(in);
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public int getQuality() {
        return quality;
    }

    public Float getMoney() {
        return money;
    }

    public int getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(points);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(quality);
        dest.writeFloat(money);
        dest.writeInt(state);
    }
}
