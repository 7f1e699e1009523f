/*
 * Defines the local SQLite database game.db and its nine tables as pairs of CREATE and DROP
 * statements, and leaves it to SQLiteOpenHelper to decide when to build or rebuild it. onCreate
 * runs the CREATE statements on a fresh database. onUpgrade and onDowngrade both drop every table
 * and recreate it, so changing DATABASE_VERSION in either direction leaves all tables empty. Each
 * table has an INTEGER PRIMARY KEY _id and a UNIQUE constraint on its own key, so a second row
 * with the same key is rejected.
 */
package net.teltevia.revenge.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.teltevia.revenge.Logger;

public class DbHelper extends SQLiteOpenHelper { 
	
	/**
	 * The tag used by the Logger calls below.
	 */
	private static final String TAG = "DbHelper";

	/**
	 * Nome database.
	 */
	private static final String DATABASE_NAME = "game.db";

	/**
	 * Versione database.
	 */
	private static final int DATABASE_VERSION = 26;

	// column type
	private static final String TEXT_TYPE = " TEXT";
	
	private static final String VARCHAR_TYPE = " VARCHAR";

	private static final String INTEGER_TYPE = " INTEGER";

	private static final String REAL_TYPE = " REAL";

	// comma separator
	private static final String COMMA_SEP = ",";

	/**
	 * UNIQUE (lat, lon) allows only one row per exact coordinate pair.
	 */
	private static final String SQL_CREATE_MAP_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Map' (_id INTEGER PRIMARY KEY,lat REAL,lon REAL,user_id INTEGER,user_name VARCHAR(20),last_action INTEGER,last_opponent INTEGER,protection INTEGER,st_clan_owner INTEGER,st_clan_id INTEGER,st_type INTEGER,st_level INTEGER,clan_id INTEGER,name VARCHAR(3),full_name VARCHAR(20),color INTEGER,address VARCHAR(255),locality VARCHAR(45),adminarea VARCHAR(45),country VARCHAR(45),server_address VARCHAR(255),server_locality VARCHAR(45),server_adminarea VARCHAR(45),server_country VARCHAR(45),UNIQUE (lat, lon))";

	/**
	 * IF EXISTS lets onDrop run even when a table was never created.
	 */
	private static final String SQL_DELETE_MAP_ENTRIES = 
			"DROP TABLE IF EXISTS 'Map'";

	/**
	 * Class and Job share the same layout: a unique code plus four stat columns.
	 */
	private static final String SQL_CREATE_CLASS_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Class' (_id INTEGER PRIMARY KEY,code VARCHAR(3),str INTEGER,dex INTEGER,con INTEGER,mnd INTEGER,UNIQUE (code))";

	private static final String SQL_DELETE_CLASS_ENTRIES = 
			"DROP TABLE IF EXISTS 'Class'";

	private static final String SQL_CREATE_JOB_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Job' (_id INTEGER PRIMARY KEY,code VARCHAR(3),str INTEGER,dex INTEGER,con INTEGER,mnd INTEGER,UNIQUE (code))";

	private static final String SQL_DELETE_JOB_ENTRIES =
			"DROP TABLE IF EXISTS 'Job'";

	private static final String SQL_CREATE_SKILL_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Skill' (_id INTEGER PRIMARY KEY,code VARCHAR(3),type VARCHAR(1),pow INTEGER,job VARCHAR(3),UNIQUE (code))";

	private static final String SQL_DELETE_SKILL_ENTRIES =
			"DROP TABLE IF EXISTS 'Skill'";

	/**
	 * price is declared REAL, so it can hold fractional values, unlike the integer stat columns.
	 */
	private static final String SQL_CREATE_ITEM_ENTRIES = 
			"CREATE TABLE IF NOT EXISTS 'Item' (_id INTEGER PRIMARY KEY,name VARCHAR(45),name_tx VARCHAR(45),type VARCHAR(1),rank INTEGER,str INTEGER,dex INTEGER,mnd INTEGER,con INTEGER,price REAL,UNIQUE (name))";

	private static final String SQL_DELETE_ITEM_ENTRIES =
			"DROP TABLE IF EXISTS 'Item'";

	/**
	 * Each recipe has nine material columns, mat1 to mat9, alongside its unique name.
	 */
	private static final String SQL_CREATE_RECIPE_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Recipe' (_id INTEGER PRIMARY KEY,name VARCHAR(45),name_tx VARCHAR(45),job VARCHAR(3),level INTEGER,mat1 INTEGER,mat2 INTEGER,mat3 INTEGER,mat4 INTEGER,mat5 INTEGER,mat6 INTEGER,mat7 INTEGER,mat8 INTEGER,mat9 INTEGER,UNIQUE (name))";

	private static final String SQL_DELETE_RECIPE_ENTRIES =
			"DROP TABLE IF EXISTS 'Recipe'";

	private static final String SQL_CREATE_MEMBER_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Member' (_id INTEGER PRIMARY KEY,code INTEGER,name VARCHAR(20),class VARCHAR(3),job VARCHAR(3),UNIQUE (name))";

	private static final String SQL_DELETE_MEMBER_ENTRIES =
			"DROP TABLE IF EXISTS 'Member'";

	/**
	 * A zone is unique on the combination of location, admin area and country, not on any one of
	 * them.
	 */
	private static final String SQL_CREATE_ZONE_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Zone' (_id INTEGER PRIMARY KEY,location VARCHAR(255),adminarea VARCHAR(255),country VARCHAR(255),UNIQUE (location, adminarea, country))";

	private static final String SQL_DELETE_ZONE_ENTRIES =
			"DROP TABLE IF EXISTS 'Zone'";

	/**
	 * Mailbox rows are keyed on code, so a message with an existing code is rejected. date is
	 * stored as text.
	 */
	private static final String SQL_CREATE_MAILBOX_ENTRIES =
			"CREATE TABLE IF NOT EXISTS 'Mailbox' (_id INTEGER PRIMARY KEY,code INTEGER,clan_id INTEGER,from_id INTEGER,from_name VARCHAR(20),clan_name VARCHAR(4),clan_color INTEGER,type INTEGER,subject VARCHAR(255),msg TEXT,date VARCHAR(50),unread INTEGER,UNIQUE (code))";

	private static final String SQL_DELETE_MAILBOX_ENTRIES =
			"DROP TABLE IF EXISTS 'Mailbox'";

	/**
	 * Costruttore.
	 * 
	 * @param context contesto.
	 */
	public DbHelper(Context context) {
		// Passing null uses the default cursor factory. The file is only opened, created or
		// upgraded on the first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Rimuove le tabelle dalla struttura database.
	 * 
	 * @param db oggetto SQLiteDatabase.
	 */
	private void onDrop(SQLiteDatabase db) {
		Logger.d(TAG, "drop db");
        // None of the tables declares a REFERENCES clause, so the drop order is free.
        db.execSQL(SQL_DELETE_MAP_ENTRIES);
        db.execSQL(SQL_DELETE_CLASS_ENTRIES);
        db.execSQL(SQL_DELETE_JOB_ENTRIES);
        db.execSQL(SQL_DELETE_SKILL_ENTRIES);
        db.execSQL(SQL_DELETE_ITEM_ENTRIES);
        db.execSQL(SQL_DELETE_RECIPE_ENTRIES);
        db.execSQL(SQL_DELETE_MEMBER_ENTRIES);
        db.execSQL(SQL_DELETE_ZONE_ENTRIES);
        db.execSQL(SQL_DELETE_MAILBOX_ENTRIES);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d(TAG, "create db");
        // IF NOT EXISTS keeps a table that is already there, with its old columns.
        db.execSQL(SQL_CREATE_MAP_ENTRIES);
        db.execSQL(SQL_CREATE_CLASS_ENTRIES);
        db.execSQL(SQL_CREATE_JOB_ENTRIES);
        db.execSQL(SQL_CREATE_SKILL_ENTRIES);
        db.execSQL(SQL_CREATE_ITEM_ENTRIES);
        db.execSQL(SQL_CREATE_RECIPE_ENTRIES);
        db.execSQL(SQL_CREATE_MEMBER_ENTRIES);
        db.execSQL(SQL_CREATE_ZONE_ENTRIES);
        db.execSQL(SQL_CREATE_MAILBOX_ENTRIES);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d(TAG, "upgrade db");
        // The drop must come first: onCreate alone would keep every existing table unchanged
        // because of IF NOT EXISTS.
        onDrop(db);
        onCreate(db);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper's default onDowngrade throws. Routing a downgrade to onUpgrade rebuilds
		// the tables instead.
		onUpgrade(db, oldVersion, newVersion);
	}

}
