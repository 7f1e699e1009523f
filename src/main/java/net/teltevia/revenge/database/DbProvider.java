package net.teltevia.revenge.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

/**
 * Exposes each table at a single path under AUTHORITY; there are no per-row URIs.
 */
public class DbProvider extends ContentProvider {

	// The authority is the symbolic name for your provider
	private static final String AUTHORITY = "net.teltevia.revenge.database";

	// Identifiers for the incoming URIs
	private static final int CLASS = 1;
	private static final int JOB = 2;
	private static final int ITEM = 3;
	private static final int MEMBER = 4;
	private static final int MAILBOX = 5;
	private static final int ZONE = 6;
	private static final int SKILL = 7;
	private static final int MAP = 8;
	private static final int RECIPE = 9;
	
	// A content URI is a URI that identifies data in a provider
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	// Create the constant to match the incoming URIs
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
        // Each path maps to a code that getTableName must also handle; a new table needs an entry
        // in both places.
        uriMatcher.addURI(AUTHORITY, "class", CLASS);
        uriMatcher.addURI(AUTHORITY, "job", JOB);
        uriMatcher.addURI(AUTHORITY, "item", ITEM);
        uriMatcher.addURI(AUTHORITY, "member", MEMBER);
        uriMatcher.addURI(AUTHORITY, "mailbox", MAILBOX);
        uriMatcher.addURI(AUTHORITY, "zone", ZONE);
        uriMatcher.addURI(AUTHORITY, "skill", SKILL);
        uriMatcher.addURI(AUTHORITY, "map", MAP);
        uriMatcher.addURI(AUTHORITY, "recipe", RECIPE);
    }

	// Creates the database access object
	private DbHelper mDbHelper = null;

	// Creates and initializes the content provider
	@Override
	public boolean onCreate() {
		// Creates a new database access object
		mDbHelper = new DbHelper(getContext());
		// The database is opened on the first getReadableDatabase or getWritableDatabase call, not
		// here.
		return true;
	}

	// Returns the name of the SQLite table
	private String getTableName(Uri uri) {

		switch (uriMatcher.match(uri)) {
		case CLASS:
			return "'Class'";
		case JOB:
			return "'Job'";
		case ITEM:
			return "'Item'";
		case MEMBER:
			return "'Member'";
		case MAILBOX:
			return "'Mailbox'";
		case ZONE:
			return "'Zone'";
		case SKILL:
			return "'Skill'";
		case MAP:
			return "'Map'";
		case RECIPE:
			return "'Recipe'";
		// This exception is not a SQLiteException, so the handlers below let it reach the caller.
		default:
			// The incoming URI was not recognized.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	// Returns the match code of the URI
	private int getIntType(Uri uri) {

		return uriMatcher.match(uri);
	}

	// Returns a query cursor
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		// An instance of the database access class
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// Zone queries return a single row
		String limit = null;
		int ui = getIntType(uri);
		switch (ui) {
		case ZONE:
			// Zone lookups return at most one row.
			limit = "1";
			break;
		default:
			limit = null;
		}

		// Query the table
		Cursor cursor;
		try {
			// SQLite errors give a null cursor, so callers must check for null.
			cursor = db.query(getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder, limit);
		} catch (SQLiteException e) {
			cursor = null;
		}

		return cursor;
	}
	
	@Override
	public String getType(Uri uri) {
		// No MIME types are reported for any URI.
		return null;
	}

	// Inserts a single row into the main table
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// An instance of the database access class
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Insert the new row and return the primary key value of the new row
		long rowID;
		try {
			// db.insert reports a failed insert, such as a UNIQUE conflict, as -1 instead of
			// throwing, so the returned URI then ends in "/-1".
			rowID = db.insert(getTableName(uri), null, values);
		} catch (SQLiteException e) {
			return null;
		}

		// Create a URI to return to the caller
		Uri newUri = Uri.withAppendedPath(uri,Long.toString(rowID));

		// Return the newly created URI to the caller
		return newUri;
	}

	// Deletes one or more rows from the main table
	@Override
	public int delete(Uri uri, String damapcol, String[] damaparg) {

		// An instance of the database access class
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Delete the selected rows and get the count of deleted rows
		int deleted = -1;
		try {
			// -1 marks a SQLite error, distinct from 0 rows deleted.
			deleted = db.delete(getTableName(uri), damapcol, damaparg);
		} catch (SQLiteException e) {
			deleted = -1;
		}

		// Return the number of deleted rows
		return deleted;
	}

	// Updates one or more rows in the main table
	@Override
	public int update(Uri uri, ContentValues values, String damapcol, String[] damaparg) {

		// An instance of the database access class
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Update the selected rows and get the count of updated rows
		int updated = -1;
		try {
			// -1 marks a SQLite error, distinct from 0 rows updated.
			updated = db.update(getTableName(uri), values, damapcol, damaparg);
		} catch (SQLiteException e) {
			updated = -1;
		}

		// Return the number of updated rows
		return updated;
	}
}
