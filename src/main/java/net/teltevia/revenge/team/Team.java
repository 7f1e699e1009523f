/*
 * Holds one team member entry and lets it travel in a Parcel: an id, name, description, race, job,
 * four stat values and a joined flag. writeToParcel and the private Parcel constructor must handle
 * the ten fields in the same order and with the same types. CREATOR is the static hook Android
 * uses to rebuild instances from a Parcel. A default-constructed entry has every number at 0 and
 * every string empty.
 */
package net.teltevia.revenge.team;

import android.os.Parcel;
import android.os.Parcelable;

public class Team implements Parcelable {
	
	/**
	 * The setters accept null for these boxed Integer fields, but writeToParcel unboxes each one
	 * for writeInt, which throws NullPointerException on null.
	 */
	private Integer id = 0;
	private String name = "";
	private String descr = "";
	private String race = "";
	private String job = "";
	private Integer astr = 0;
	private Integer amnd = 0;
	private Integer adex = 0;
	private Integer acon = 0;
	private Integer joined = 0;

	
	public Team() {
		
	}
	
	/**
	 * This constructor always sets joined to 0. MemberAdapter therefore shows an entry built here
	 * as not joined when its strength is positive, until setJoined gives it a positive value.
	 */
	public Team(Integer id, String name, String descr, String race, String job, Integer astr, Integer amnd, Integer adex, Integer acon) {
		this.id = id;
		this.name = name;
		this.descr = descr;
		this.race = race;
		this.job = job;
		this.astr = astr;
		this.amnd = amnd;
		this.adex = adex;
		this.acon = acon;
		this.joined = 0;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: id, four strings, four
	 * stats, then joined.
	 */
	private Team(Parcel in) {
        id = in.readInt();
        name = in.readString();
        descr = in.readString();
        race = in.readString();
        job = in.readString();
        astr = in.readInt();
        amnd = in.readInt();
        adex = in.readInt();
        acon = in.readInt();
        joined = in.readInt();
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
	
	public String getRace() {
		return race;
	}
	
	public void setRace(String race) {
		this.race = race;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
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

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public Integer getJoined() {
	    return joined;
    }
	
	public void setJoined(Integer joined) {
		this.joined = joined;
	}

	@Override
	public String toString() {
		// For example, id 7 and name Rangers give "7 Rangers".
		return id + " " + name;
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(descr);
		dest.writeString(race);
		dest.writeString(job);
		dest.writeInt(astr);
		dest.writeInt(amnd);
		dest.writeInt(adex);
		dest.writeInt(acon);
		dest.writeInt(joined);
	}
	
	/**
	 * Parcelable needs this static field to rebuild entries; newArray allocates typed arrays for
	 * reading them.
	 */
	public static final Parcelable.Creator<Team> CREATOR
			= new Parcelable.Creator<Team>() {
		public Team createFromParcel(Parcel in) {
			return new Team(in);
		}

		public Team[] newArray(int size) {
			return new Team[size];
		}
	};

}
