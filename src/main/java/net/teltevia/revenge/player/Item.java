/*
 * Holds one game item: its names, a one-letter type, quality, rank, four stat values, owner id,
 * price, state and slot. It can be written to and rebuilt from an Android Parcel. The type-only
 * constructor gives a blank item with quality 1, state FREE and slot -1, while getOrder turns
 * state and slot into a sort key. completeItem adds another item's stats onto this one, using this
 * item's quality as a bonus.
 */
package net.teltevia.revenge.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;

public class Item implements Parcelable {
	
	/**
	 * The states are boxed Integers, so getOrder compares them with equals rather than ==.
	 */
	public static final Integer FREE = 0;
	public static final Integer EQUIPPED = 1;
	public static final Integer SALE = 2;

	private Integer id;
	private String name;
	private String name_tx;
	private String type;
	private Integer quality;
	private Integer rank;
	private Integer astr;
	private Integer amnd;
	private Integer adex;
	private Integer acon;
	private Integer user_id;
	private Float price;
	private Integer state;
	private Integer slot;

	public Item(String type) {
		this.id = 0;
		this.name = "";
		this.name_tx = "";
		this.type = type;
		this.quality = 1;
		this.rank = 0;
		this.astr = 0;
		this.amnd = 0;
		this.adex = 0;
		this.acon = 0;
		this.user_id = 0;
		this.price = 0f;
		this.state = FREE;
		this.slot = -1;
	}
	
	public Item(Integer id, String name, String name_tx, String type, Integer quality, Integer rank, Integer astr, Integer amnd, Integer adex, Integer acon, Integer user_id, Float price, Integer state) {
		this.id = id;
		this.name = name;
		this.name_tx = name_tx;
		this.type = type;
		this.quality = quality;
		this.rank = rank;
		this.astr = astr;
		this.amnd = amnd;
		this.adex = adex;
		this.acon = acon;
		this.user_id = user_id;
		this.price = price;
		this.state = state;
		this.slot = -1;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. Changing one method without
	 * the other shifts every later field.
	 */
	private Item(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.name_tx = in.readString();
		this.type = in.readString();
		this.quality = in.readInt();
		this.rank = in.readInt();
		this.astr = in.readInt();
		this.amnd = in.readInt();
		this.adex = in.readInt();
		this.acon = in.readInt();
		this.user_id = in.readInt();
		this.price = in.readFloat();
		this.state = in.readInt();
		this.slot = in.readInt();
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
	
	public void setNameTx(String name_tx) {
		this.name_tx = name_tx;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Maps the type letter to an index, for example "B" gives 2. Any other letter, including the
	 * empty type, gives 100. A null type throws NullPointerException in the String switch.
	 */
	public Integer getTypeNum() {
		switch(this.type) {
			case "T": return 0;
			case "H": return 1;
			case "B": return 2;
			case "F": return 3;
			case "I": return 4;
		}
		
		return 100;
	}
	
	public Integer getQuality() {
		return quality;
	}
	
	public void setQuality(Integer quality) {
		this.quality = quality;
	}
	
	public Integer getRank() {
		return rank;
	}
	
	public void setRank(Integer rank) {
		this.rank = rank;
	}
	
	public Integer getStr() {
		return astr;
	}
	
	public void setStr(Integer astr) {
		this.astr = astr;
	}
	
	public Integer getMnd() {
		return amnd;
	}
	
	public void setMnd(Integer amnd) {
		this.amnd = amnd;
	}
	
	public Integer getDex() {
		return adex;
	}
	
	public void setDex(Integer adex) {
		this.adex = adex;
	}
	
	public Integer getCon() {
		return acon;
	}
	
	public void setCon(Integer acon) {
		this.acon = acon;
	}
	
	public Integer getUserId() {
		return user_id;
	}
	
	public void setUserId(Integer user_id) {
		this.user_id = user_id;
	}
	
	public Float getPrice() {
		return price;
	}
	
	public void setPrice(Float price) {
		this.price = price;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getSlot() {
		return slot;
	}

	public void setSlot(Integer slot) {
		this.slot = slot;
	}

	/**
	 * Equipped items sort by their slot, for example slot 3 gives 3. SALE items give 20, and any
	 * other state gives 10. A null state throws NullPointerException.
	 */
	public Integer getOrder() {
		return (state.equals(EQUIPPED) ? slot : (state.equals(SALE) ? 20 : 10)); // Lo slot in realta parte a 0
	}
		
	@Override
	public String toString() {
		return id + " " + name;
    }

	/**
	 * Copies the other item's translated name, type and rank, and adds its four stats to this
	 * item's. Every stat equal to the other item's highest stat also gets this item's quality
	 * minus one. For example, with quality 3 and other stats str 5, dex 2, mnd 5 and con 1, the
	 * maximum is 5 and q is 2. This adds 7, 2, 7 and 1, so ties all receive the bonus.
	 */
	public void completeItem(Item item) {
		String n_name_tx = item.getNameTx();
		String n_type = item.getType();
		Integer n_rank = item.getRank();
		
		int istr = item.getStr();
		int idex = item.getDex();
		int imnd = item.getMnd();
		int icon = item.getCon();
		int q = quality-1; // Bonus qualità
		
		int max = Collections.max(Arrays.asList(istr, idex, imnd, icon));
		int dstr = (istr-max == 0 ? istr+q : istr);
		int ddex = (idex-max == 0 ? idex+q : idex);
		int dmnd = (imnd-max == 0 ? imnd+q : imnd);
		int dcon = (icon-max == 0 ? icon+q : icon);

		name_tx = n_name_tx;
		type = n_type;
		rank = n_rank;
		
		astr = astr + dstr;
		adex = adex + ddex;
		amnd = amnd + dmnd;
		acon = acon + dcon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in the same order as Item(Parcel). writeInt and writeFloat unbox their values,
		// so a null numeric field throws NullPointerException.
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.name_tx);
		dest.writeString(this.type);
		dest.writeInt(this.quality);
		dest.writeInt(this.rank);
		dest.writeInt(this.astr);
		dest.writeInt(this.amnd);
		dest.writeInt(this.adex);
		dest.writeInt(this.acon);
		dest.writeInt(this.user_id);
		dest.writeFloat(this.price);
		dest.writeInt(this.state);
		dest.writeInt(this.slot);
	}

	/**
	 * Parcelable requires this CREATOR, which Android uses to rebuild single items and arrays of
	 * items.
	 */
	public static final Creator<Item> CREATOR = new Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel in) { return new Item(in); }

		@Override
		public Item[] newArray(int size) { return new Item[size]; }
	};
}
