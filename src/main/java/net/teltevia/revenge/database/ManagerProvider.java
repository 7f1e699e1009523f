/*
 * Wraps reads and writes on the local tables as static calls that each build a content URI from
 * DbProvider.CONTENT_URI plus a table path and pass it to the Context's ContentResolver. Column
 * names in selections and sort orders come from the StructureTables contract classes. Values are
 * bound through ? placeholders and a string argument array rather than pasted into the SQL text.
 * One static ReentrantLock per table path serializes calls on that path within the process; the
 * map path takes no lock. Inserts, updates and deletes release their lock in a finally block,
 * while queries unlock before returning, so the caller reads and closes the Cursor outside the
 * lock.
 */
package net.teltevia.revenge.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.locks.ReentrantLock;

/**
 * All members are static, and the class keeps no state other than the locks.
 */
public class ManagerProvider {
    /**
     * Each lock guards one URI path: insertClass, queryClass, queryClassByCode and deleteClass all
     * take lockClass, so on the class path a delete from one thread cannot overlap an insert from
     * another. The locks are static, so every caller in the process shares them, but they do
     * nothing for code that reaches the provider without going through this class.
     */
    final private static ReentrantLock lockClass = new ReentrantLock();
    final private static ReentrantLock lockJob = new ReentrantLock();
    final private static ReentrantLock lockMailbox = new ReentrantLock();
    final private static ReentrantLock lockMember = new ReentrantLock();
    final private static ReentrantLock lockItem = new ReentrantLock();
    final private static ReentrantLock lockRecipe = new ReentrantLock();
    final private static ReentrantLock lockSkill = new ReentrantLock();
    final private static ReentrantLock lockZone = new ReentrantLock();

    /**
     * Unlike the other inserts, this one takes no lock, so map inserts can run at the same time as
     * map updates and queries. The Uri returned by insert is dropped, so callers do not learn
     * where the new row went.
     */
    public static void insertMap (Context context, ContentValues values) {
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/map");

        ContentResolver resolver = context.getContentResolver();
        resolver.insert (uri, values);
    }

    /**
     * The finally block releases the lock even when insert throws, so a failed insert does not
     * leave later class calls blocked.
     */
    public static void insertClass (Context context, ContentValues values) {
        lockClass.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/class");
            ContentResolver resolver = context.getContentResolver();
            resolver.insert (uri, values);
        } finally {
            lockClass.unlock();
        }
    }

    public static void insertJob (Context context, ContentValues values) {
        lockJob.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/job");
            ContentResolver resolver = context.getContentResolver();
            resolver.insert (uri, values);
        } finally {
            lockJob.unlock();
        }
    }

    public static void insertSkill (Context context, ContentValues values) {
        lockSkill.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/skill");
            ContentResolver resolver = context.getContentResolver();
            resolver.insert (uri, values);
        } finally {
            lockSkill.unlock();
        }
    }

    public static void insertItem (Context context, ContentValues values) {
        lockItem.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/item");
            ContentResolver resolver = context.getContentResolver();
            resolver.insert (uri, values);
        } finally {
            lockItem.unlock();
        }
    }

    public static void insertRecipe (Context context, ContentValues values) {
        lockRecipe.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/recipe");
            ContentResolver resolver = context.getContentResolver();
            resolver.insert (uri, values);
        } finally {
            lockRecipe.unlock();
        }
    }

    public static void insertMember (Context context, ContentValues values) {
        lockMember.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/member");
            ContentResolver resolver = context.getContentResolver();
            resolver.insert (uri, values);
        } finally {
            lockMember.unlock();
        }
    }

    /**
     * Shares lockMailbox with updateMailbox, queryMailbox and the three mailbox deletes.
     */
    public static void insertMailbox (Context context, ContentValues values) {
        lockMailbox.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/mailbox");
            ContentResolver resolver = context.getContentResolver();
            resolver.insert (uri, values);
        } finally {
            lockMailbox.unlock();
        }
    }
    /**
     * Shares lockZone with queryZone and deleteZone.
     */
    public static void insertZone (Context context, ContentValues values) {
        lockZone.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/zone");
            ContentResolver resolver = context.getContentResolver();

            resolver.insert (uri, values);
        } finally {
            lockZone.unlock();
        }
    }

    /**
     * Changes the rows whose lat and lon both equal the given coordinates. The doubles become text
     * through String.valueOf; for example, lat 45.5 and lon 9.0 bind as "45.5" and "9.0". The
     * returned row count is ignored.
     */
    public static void updateMap (Context context, ContentValues values, double lat, double lon) {
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/map");
        ContentResolver resolver = context.getContentResolver();

        // The two placeholders are filled in array order, lat first and then lon.
        resolver.update (uri, values, StructureTables.MapTable.COLUMN_NAME_LAT + "=? " +
                "AND " + StructureTables.MapTable.COLUMN_NAME_LON + "=?",
                new String[] {String.valueOf (lat), String.valueOf (lon)});
    }

    /**
     * Changes the mailbox rows whose code equals the given number. Because code is a boxed
     * Integer, a null value throws NullPointerException at toString, and the finally block still
     * releases lockMailbox.
     */
    public static void updateMailbox (Context context, ContentValues values, Integer code) {
        lockMailbox.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/mailbox");
            ContentResolver resolver = context.getContentResolver();

            resolver.update (uri, values, StructureTables.MailboxTable.COLUMN_NAME_CODE + "=?",
                    new String[] {code.toString()});
        } finally {
            lockMailbox.unlock();
        }
    }

    /**
     * Uses the same lat/lon match as updateMap. A null projection requests all columns, and a null
     * sort leaves the row order to the provider.
     */
    public static Cursor queryMap (Context context, double lat, double lon) {
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/map");
        ContentResolver resolver = context.getContentResolver();

        return resolver.query (uri, null, StructureTables.MapTable.COLUMN_NAME_LAT + "=? " +
                "AND " + StructureTables.MapTable.COLUMN_NAME_LON + "=?",
                new String[] {String.valueOf (lat), String.valueOf (lon)}, null);
    }

    /**
     * Returns every mailbox row sorted by type ascending, then by code descending within each
     * type. For example, rows (type 1, code 3), (type 0, code 2) and (type 1, code 7) come back as
     * (0,2), (1,7), (1,3).
     */
    public static Cursor queryMailbox (Context context) {
        lockMailbox.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/mailbox");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query (uri, null, null, null,
                StructureTables.MailboxTable.COLUMN_NAME_TYPE + ", " +
                StructureTables.MailboxTable.COLUMN_NAME_CODE + " DESC");
        // The lock covers only the query call, not the caller's later reads of the rows. The
        // caller owns the returned Cursor and closes it.
        lockMailbox.unlock();
        return cursor;
    }

    /**
     * A row matches only when location, adminarea and country all equal the arguments, bound in
     * that order. The lowercase "and" works because SQL keywords are case-insensitive.
     */
    public static Cursor queryZone (Context context, String location, String adminArea, String country) {
        lockZone.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/zone");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query (uri, null,
                StructureTables.ZoneTable.COLUMN_NAME_LOCATION + "=? " +
                        "and " + StructureTables.ZoneTable.COLUMN_NAME_ADMINAREA + "=? " +
                        "and " + StructureTables.ZoneTable.COLUMN_NAME_COUNTRY + "=?",
                new String[] {location, adminArea, country}, null);
        lockZone.unlock();
        return cursor;
    }

    /**
     * Filters class rows by code; the Cursor can hold zero, one or several matching rows.
     */
    public static Cursor queryClassByCode (Context context, String code) {
        lockClass.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/class");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query (uri, null,
                StructureTables.ClassTable.COLUMN_NAME_CODE + "=?",
                new String[] {code}, null);
        lockClass.unlock();
        return cursor;
    }

    /**
     * Same pattern as queryClassByCode, but on the job path under lockJob.
     */
    public static Cursor queryJobByCode (Context context, String code) {
        lockJob.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/job");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query (uri, null,
                StructureTables.JobTable.COLUMN_NAME_CODE + "=?",
                new String[] {code}, null);
        lockJob.unlock();
        return cursor;
    }

    /**
     * No selection and no sort, so all class rows come back in whatever order the provider yields.
     */
    public static Cursor queryClass (Context context) {
        lockClass.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/class");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query (uri, null, null, null, null);
        lockClass.unlock();
        return cursor;
    }

    public static Cursor queryJob (Context context) {
        lockJob.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/job");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query (uri, null, null, null, null);
        lockJob.unlock();
        return cursor;
    }

    /**
     * Recipes are sorted by level ascending, the SQL default when no direction is given.
     */
    public static Cursor queryRecipe (Context context) {
        lockRecipe.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/recipe");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri,null,null,null,
                StructureTables.RecipeTable.COLUMN_NAME_LEVEL);
        lockRecipe.unlock();
        return cursor;
    }

    /**
     * Items are ordered by the name_tx column, not by name.
     */
    public static Cursor queryItem (Context context) {
        lockItem.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/item");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri,null,null,null,
                StructureTables.ItemTable.COLUMN_NAME_NAME_TX);
        lockItem.unlock();
        return cursor;
    }

    /**
     * Members are ordered by name ascending.
     */
    public static Cursor queryMember (Context context) {
        lockMember.lock();
        Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/member");
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri,null,null,null, StructureTables.MemberTable.COLUMN_NAME_NAME);
        lockMember.unlock();
        return cursor;
    }

    /**
     * A null selection and null arguments ask the provider to remove every row under the class
     * path. Holding lockClass keeps this from overlapping insertClass or a class query running in
     * another thread.
     */
    public static void deleteClass (Context context) {
        lockClass.lock();
        try {
            Uri uri = Uri.parse (DbProvider.CONTENT_URI + "/class");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockClass.unlock();
        }
    }
    /**
     * Clears the whole job path under lockJob, in the same way as deleteClass.
     */
    public static void deleteJob (Context context) {
        lockJob.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/job");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockJob.unlock();
        }
    }
    /**
     * Clears the whole skill path under lockSkill.
     */
    public static void deleteSkill (Context context) {
        lockSkill.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/skill");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockSkill.unlock();
        }
    }
    public static void deleteItem (Context context) {
        lockItem.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/item");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockItem.unlock();
        }
    }
    public static void deleteRecipe (Context context) {
        lockRecipe.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/recipe");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockRecipe.unlock();
        }
    }
    public static void deleteZone (Context context) {
        lockZone.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/zone");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockZone.unlock();
        }
    }
    public static void deleteMember (Context context) {
        lockMember.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/member");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockMember.unlock();
        }
    }
    /**
     * Removes every mailbox row, unlike the two filtered mailbox deletes below.
     */
    public static void deleteMailbox (Context context) {
        lockMailbox.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/mailbox");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,null,null);
        } finally {
            lockMailbox.unlock();
        }
    }
    /**
     * Removes only the rows whose code equals the given string. Unlike updateMailbox, this method
     * receives the code already as text.
     */
    public static void deleteMailboxID (Context context, String code) {
        lockMailbox.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/mailbox");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,
                    StructureTables.MailboxTable.COLUMN_NAME_CODE + "=?",
                    new String[] {code});
        } finally {
            lockMailbox.unlock();
        }
    }

    /**
     * Both conditions must hold: a row is removed only when its from_id equals fromID and its type
     * equals type, so rows of other types from the same sender remain.
     */
    public static void deleteMailboxFromIDAndType (Context context, String fromID, String type) {
        lockMailbox.lock();
        try {
            Uri uri = Uri.parse(DbProvider.CONTENT_URI + "/mailbox");
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(uri,
                    StructureTables.MailboxTable.COLUMN_NAME_FROM_ID + "=? AND " +
                    StructureTables.MailboxTable.COLUMN_NAME_TYPE + "=?",
                    new String[] {fromID, type});
        } finally {
            lockMailbox.unlock();
        }
    }
}
