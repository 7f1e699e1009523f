/*
 * Holds one crafting recipe as an Android Parcelable value: an id, two names, a job and level,
 * nine rmat/mat integer pairs, a one-letter type code, a rank, four attribute values (astr, amnd,
 * adex, acon) and an enabled flag. Values come in through either constructor or the setters.
 * completeItem can then copy the display name, type, rank and attributes from an Item.
 * writeToParcel and the private Parcel constructor move every field in one fixed order, and
 * CREATOR lets Android rebuild instances from a Parcel. RecipeAdapter reads these values to draw
 * rows, passing rmatN as the required amount and matN as the held amount of slot N.
 */
package net.teltevia.revenge.craft;

import android.os.Parcel;
import android.os.Parcelable;

import net.teltevia.revenge.player.Item;

/**
 * Every field is a boxed Integer or String, and writeToParcel unboxes the Integers, so each
 * Integer field must be non-null when the object is parcelled.
 */
public class Recipe implements Parcelable {

    private Integer id;
    private String name;
    private String name_tx;
    private String job;
    private Integer level;
    /**
     * rmat1..rmat9 pair by index with mat1..mat9. RecipeAdapter hides slot N when rmatN is 0 or
     * less, and otherwise compares matN against it.
     */
    private Integer rmat1;
    private Integer rmat2;
    private Integer rmat3;
    private Integer rmat4;
    private Integer rmat5;
    private Integer rmat6;
    private Integer rmat7;
    private Integer rmat8;
    private Integer rmat9;
    private Integer mat1;
    private Integer mat2;
    private Integer mat3;
    private Integer mat4;
    private Integer mat5;
    private Integer mat6;
    private Integer mat7;
    private Integer mat8;
    private Integer mat9;
    private String type;
    private Integer rank;
    private Integer amnd;
    private Integer acon;
    private Integer astr;
    private Integer adex;
    /**
     * Both constructors set this to 0; only setEnabled and the Parcel constructor give it another
     * value.
     */
    private Integer enabled;

    /**
     * Every field starts at 0 or the empty string, so a fresh instance holds no nulls. Because
     * type is empty, it renders as a header row in RecipeAdapter.
     */
    public Recipe() {
        id = 0;
        name = "";
        name_tx = "";
        job = "";
        level = 0;
        rmat1 = 0;
        rmat2 = 0;
        rmat3 = 0;
        rmat4 = 0;
        rmat5 = 0;
        rmat6 = 0;
        rmat7 = 0;
        rmat8 = 0;
        rmat9 = 0;
        mat1 = 0;
        mat2 = 0;
        mat3 = 0;
        mat4 = 0;
        mat5 = 0;
        mat6 = 0;
        mat7 = 0;
        mat8 = 0;
        mat9 = 0;
        type = "";
        rank = 0;
        astr = 0;
        amnd = 0;
        adex = 0;
        acon = 0;
        enabled = 0;
    }

    /**
     * Parameters follow declaration order up to rank, then take astr, amnd, adex, acon, which
     * differs from the field order amnd, acon, astr, adex, so callers must pass attributes in the
     * parameter order. enabled is always set to 0.
     */
    public Recipe(Integer id, String name, String name_tx, String job, Integer level, Integer rmat1, Integer rmat2, Integer rmat3, Integer rmat4, Integer rmat5, Integer rmat6, Integer rmat7, Integer rmat8, Integer rmat9, Integer mat1, Integer mat2, Integer mat3, Integer mat4, Integer mat5, Integer mat6, Integer mat7, Integer mat8, Integer mat9, String type, Integer rank, Integer astr, Integer amnd, Integer adex, Integer acon) {
        this.id = id;
        this.name = name;
        this.name_tx = name_tx;
        this.job = job;
        this.level = level;
        this.rmat1 = rmat1;
        this.rmat2 = rmat2;
        this.rmat3 = rmat3;
        this.rmat4 = rmat4;
        this.rmat5 = rmat5;
        this.rmat6 = rmat6;
        this.rmat7 = rmat7;
        this.rmat8 = rmat8;
        this.rmat9 = rmat9;
        this.mat1 = mat1;
        this.mat2 = mat2;
        this.mat3 = mat3;
        this.mat4 = mat4;
        this.mat5 = mat5;
        this.mat6 = mat6;
        this.mat7 = mat7;
        this.mat8 = mat8;
        this.mat9 = mat9;
        this.type = type;
        this.rank = rank;
        this.astr = astr;
        this.amnd = amnd;
        this.adex = adex;
        this.acon = acon;
        this.enabled = 0;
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

    public String getNameTx() {
        return name_tx;
    }

    public void setNameTx(String nameTx) {
        this.name_tx = nameTx;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getrMat1() {
        return rmat1;
    }

    public void setrMat1(Integer rMat1) {
        this.rmat1 = rMat1;
    }

    public Integer getrMat2() {
        return rmat2;
    }

    public void setrMat2(Integer rMat2) {
        this.rmat2 = rMat2;
    }

    public Integer getrMat3() {
        return rmat3;
    }

    public void setrMat3(Integer rMat3) {
        this.rmat3 = rMat3;
    }

    public Integer getrMat4() {
        return rmat4;
    }

    public void setrMat4(Integer rMat4) {
        this.rmat4 = rMat4;
    }

    public Integer getrMat5() {
        return rmat5;
    }

    public void setrMat5(Integer rMat5) {
        this.rmat5 = rMat5;
    }

    public Integer getrMat6() {
        return rmat6;
    }

    public void setrMat6(Integer rMat6) {
        this.rmat6 = rMat6;
    }

    public Integer getrMat7() {
        return rmat7;
    }

    public void setrMat7(Integer rMat7) {
        this.rmat7 = rMat7;
    }

    public Integer getrMat8() {
        return rmat8;
    }

    public void setrMat8(Integer rMat8) {
        this.rmat8 = rMat8;
    }

    public Integer getrMat9() {
        return rmat9;
    }

    public void setrMat9(Integer rMat9) {
        this.rmat9 = rMat9;
    }

    public Integer getMat1() {
        return mat1;
    }

    public void setMat1(Integer mat1) {
        this.mat1 = mat1;
    }

    public Integer getMat2() {
        return mat2;
    }

    public void setMat2(Integer mat2) {
        this.mat2 = mat2;
    }

    public Integer getMat3() {
        return mat3;
    }

    public void setMat3(Integer mat3) {
        this.mat3 = mat3;
    }

    public Integer getMat4() {
        return mat4;
    }

    public void setMat4(Integer mat4) {
        this.mat4 = mat4;
    }

    public Integer getMat5() {
        return mat5;
    }

    public void setMat5(Integer mat5) {
        this.mat5 = mat5;
    }

    public Integer getMat6() {
        return mat6;
    }

    public void setMat6(Integer mat6) {
        this.mat6 = mat6;
    }

    public Integer getMat7() {
        return mat7;
    }

    public void setMat7(Integer mat7) {
        this.mat7 = mat7;
    }

    public Integer getMat8() {
        return mat8;
    }

    public void setMat8(Integer mat8) {
        this.mat8 = mat8;
    }

    public Integer getMat9() {
        return mat9;
    }

    public void setMat9(Integer mat9) {
        this.mat9 = mat9;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Maps the type code to a number: T 0, H 1, B 2, F 3, I 4, and any other code, including the
     * empty string of a header, 100. For example, a recipe with type B yields 2. type must be
     * non-null, since a switch on a null String throws NullPointerException.
     */
    public Integer getTypeNum() {
        switch (type) {
            case "T":
                return 0;
            case "H":
                return 1;
            case "B":
                return 2;
            case "F":
                return 3;
            case "I":
                return 4;
        }
        return 100;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    /**
     * The Str, Mnd, Dex and Con accessors read and write astr, amnd, adex and acon.
     */
    public Integer getStr() {
        return astr;
    }

    public void setStr(Integer str) {
        this.astr = str;
    }

    public Integer getMnd() {
        return amnd;
    }

    public void setMnd(Integer mnd) {
        this.amnd = mnd;
    }

    public Integer getDex() {
        return adex;
    }

    public void setDex(Integer dex) {
        this.adex = dex;
    }

    public Integer getCon() {
        return acon;
    }

    public void setCon(Integer con) {
        this.acon = con;
    }

    public Integer getEnabled() {
        return enabled;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // With id 3, name a and name_tx b, this yields "3 a b".
        return id + " " + name+ " " + name_tx;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are positional, so this write order must match the read order in
        // Recipe(Parcel) exactly. A new field must be added at the same place in both, or every
        // later field is read into the wrong member.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(name_tx);
        dest.writeString(job);
        dest.writeInt(level);
        dest.writeInt(rmat1);
        dest.writeInt(rmat2);
        dest.writeInt(rmat3);
        dest.writeInt(rmat4);
        dest.writeInt(rmat5);
        dest.writeInt(rmat6);
        dest.writeInt(rmat7);
        dest.writeInt(rmat8);
        dest.writeInt(rmat9);
        dest.writeInt(mat1);
        dest.writeInt(mat2);
        dest.writeInt(mat3);
        dest.writeInt(mat4);
        dest.writeInt(mat5);
        dest.writeInt(mat6);
        dest.writeInt(mat7);
        dest.writeInt(mat8);
        dest.writeInt(mat9);
        dest.writeString(type);
        dest.writeInt(rank);
        dest.writeInt(astr);
        dest.writeInt(amnd);
        dest.writeInt(adex);
        dest.writeInt(acon);
        dest.writeInt(enabled);
    }

    /**
     * Reads fields back in the exact order writeToParcel wrote them. It is private so that only
     * CREATOR builds instances from a Parcel.
     */
    private Recipe(Parcel in) {
        id = in.readInt();
        name = in.readString();
        name_tx = in.readString();
        job = in.readString();
        level = in.readInt();
        rmat1 = in.readInt();
        rmat2 = in.readInt();
        rmat3 = in.readInt();
        rmat4 = in.readInt();
        rmat5 = in.readInt();
        rmat6 = in.readInt();
        rmat7 = in.readInt();
        rmat8 = in.readInt();
        rmat9 = in.readInt();
        mat1 = in.readInt();
        mat2 = in.readInt();
        mat3 = in.readInt();
        mat4 = in.readInt();
        mat5 = in.readInt();
        mat6 = in.readInt();
        mat7 = in.readInt();
        mat8 = in.readInt();
        mat9 = in.readInt();
        type = in.readString();
        rank = in.readInt();
        astr = in.readInt();
        amnd = in.readInt();
        adex = in.readInt();
        acon = in.readInt();
        enabled = in.readInt();
    }

    /**
     * Android looks up this static field by name to rebuild Recipe objects and arrays from a
     * Parcel.
     */
    public static final Creator<Recipe> CREATOR = new Creator<Recipe>() {
        @Override
        public Recipe createFromParcel(Parcel in) {
            return new Recipe(in);
        }

        @Override
        public Recipe[] newArray(int size) {
            return new Recipe[size];
        }
    };

    /**
     * Overwrites the display name, type, rank and four attributes with the Item's values. It
     * leaves id, name, job, level, all rmat/mat counts and enabled unchanged. A default recipe
     * with an empty type becomes a recipe row in RecipeAdapter once the Item supplies a non-empty
     * type.
     */
    public void completeItem(Item item) {
        this.name_tx = item.getNameTx();
        this.type = item.getType();
        this.rank = item.getRank();
        this.astr = item.getStr();
        this.adex = item.getDex();
        this.amnd = item.getMnd();
        this.acon = item.getCon();
    }
}
