/*
 * Defines the table and column names for the SQL layer as string constants, with one nested
 * contract class per table. ManagerProvider builds its selections and sort orders from these
 * constants, so renaming a value here changes the SQL text it sends. Each nested class implements
 * BaseColumns and so also inherits the _ID and _COUNT names.
 */
package net.teltevia.revenge.database;

import android.provider.BaseColumns;

// This class provides contracts for SQL tables used in application.

public final class StructureTables {

    /**
     * Does nothing; every member is a static constant, so an instance holds no state.
     */
    public StructureTables() {}

    // Enumerate values in table named "Map"
    public static abstract class MapTable implements BaseColumns {
        /**
         * The single quotes are part of the string, so the name is already quoted wherever it is
         * concatenated into SQL. The other TABLE_NAME constants below follow the same rule.
         */
        public static final String TABLE_NAME = "'Map'";

        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_FULL_NAME = "full_name";
        /**
         * lat and lon together form the key that updateMap and queryMap match on.
         */
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LON = "lon";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_COLOR = "color";

        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_USER_NAME = "user_name";
        public static final String COLUMN_NAME_LAST_ACTION = "last_action";
        public static final String COLUMN_NAME_LAST_OPPONENT = "last_opponent";
        /**
         * The same adminarea and country strings are also columns of ZoneTable; each table still
         * declares its own constants.
         */
        public static final String COLUMN_NAME_ADMINAREA = "adminarea";
        public static final String COLUMN_NAME_COUNTRY = "country";
        public static final String COLUMN_NAME_LOCALITY = "locality";
        public static final String COLUMN_NAME_PROTECTION = "protection";

        public static final String COLUMN_NAME_CLAN_ID = "clan_id";
        /**
         * These four server_ columns sit beside the adminarea, locality, address and country
         * columns above, so each of those values has two separate columns.
         */
        public static final String COLUMN_NAME_SERVER_ADMINAREA = "server_adminarea";
        public static final String COLUMN_NAME_SERVER_LOCALITY = "server_locality";
        public static final String COLUMN_NAME_SERVER_ADDRESS = "server_address";
        public static final String COLUMN_NAME_SERVER_COUNTRY = "server_country";

        public static final String COLUMN_NAME_ST_CLAN_ID = "st_clan_id";
        public static final String COLUMN_NAME_ST_CLAN_OWNER = "st_clan_owner";
        public static final String COLUMN_NAME_ST_LEVEL = "st_level";
        public static final String COLUMN_NAME_ST_TYPE = "st_type";
    }

    // Enumerate values in table named "Class"
    public static abstract class ClassTable implements BaseColumns {
        public static final String TABLE_NAME = "'Class'";

        /**
         * code is the column that queryClassByCode filters on.
         */
        public static final String COLUMN_NAME_CODE = "code";
        /**
         * str, dex, con and mnd use identical strings in ClassTable, JobTable and ItemTable, so a
         * reader can fetch one of these columns by the same name from any of the three tables.
         */
        public static final String COLUMN_NAME_STR = "str";
        public static final String COLUMN_NAME_DEX = "dex";
        public static final String COLUMN_NAME_CON = "con";
        public static final String COLUMN_NAME_MND = "mnd";
    }

    // Enumerate values in table named "Job"
    public static abstract class JobTable implements BaseColumns {
        public static final String TABLE_NAME = "'Job'";

        /**
         * code is the filter column of queryJobByCode.
         */
        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_STR = "str";
        public static final String COLUMN_NAME_DEX = "dex";
        public static final String COLUMN_NAME_CON = "con";
        public static final String COLUMN_NAME_MND = "mnd";
    }

    // Enumerate values in table named "Skill"
    public static abstract class SkillTable implements BaseColumns {
        public static final String TABLE_NAME = "'Skill'";

        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_POW = "pow";
        public static final String COLUMN_NAME_JOB = "job";
        /**
         * code also appears in ClassTable, JobTable, MemberTable and MailboxTable as a separate
         * column in each table.
         */
        public static final String COLUMN_NAME_CODE = "code";
    }

    // Enumerate values in table named "Item"
    public static abstract class ItemTable implements BaseColumns {
        public static final String TABLE_NAME = "'Item'";

        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_STR = "str";
        public static final String COLUMN_NAME_DEX = "dex";
        public static final String COLUMN_NAME_CON = "con";
        public static final String COLUMN_NAME_MND = "mnd";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * name_tx is the sort column of queryItem; name is a different column.
         */
        public static final String COLUMN_NAME_NAME_TX = "name_tx";
        public static final String COLUMN_NAME_RANK = "rank";

    }

    // Enumerate values in table named "Recipe"
    public static abstract class RecipeTable implements BaseColumns {
        public static final String TABLE_NAME = "'Recipe'";

        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_NAME_TX = "name_tx";
        public static final String COLUMN_NAME_JOB = "job";
        /**
         * level is the sort key of queryRecipe, applied in ascending order.
         */
        public static final String COLUMN_NAME_LEVEL = "level";
        /**
         * mat1 to mat9 are nine numbered columns of the same kind. A tenth would need a new
         * constant here and a matching column in the table.
         */
        public static final String COLUMN_NAME_MAT1 = "mat1";
        public static final String COLUMN_NAME_MAT2 = "mat2";
        public static final String COLUMN_NAME_MAT3 = "mat3";
        public static final String COLUMN_NAME_MAT4 = "mat4";
        public static final String COLUMN_NAME_MAT5 = "mat5";
        public static final String COLUMN_NAME_MAT6 = "mat6";
        public static final String COLUMN_NAME_MAT7 = "mat7";
        public static final String COLUMN_NAME_MAT8 = "mat8";
        public static final String COLUMN_NAME_MAT9 = "mat9";
    }

    // Enumerate values in table named "Member"
    public static abstract class MemberTable implements BaseColumns {
        public static final String TABLE_NAME = "'Member'";

        public static final String COLUMN_NAME_CODE = "code";
        /**
         * name orders the rows returned by queryMember.
         */
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_CLASS = "class";
        public static final String COLUMN_NAME_JOB = "job";
    }

    // Enumerate values in table named "Zone"
    public static abstract class ZoneTable implements BaseColumns {
        public static final String TABLE_NAME = "'Zone'";

        /**
         * All three columns appear in queryZone's selection, which matches location, adminarea and
         * country together.
         */
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_ADMINAREA = "adminarea";
        public static final String COLUMN_NAME_COUNTRY = "country";
    }

    // Enumerate values in table named "Mailbox"
    public static abstract class MailboxTable implements BaseColumns {
        public static final String TABLE_NAME = "'Mailbox'";

        /**
         * code is the column that updateMailbox and deleteMailboxID match on, and it is the
         * second, descending sort key of queryMailbox.
         */
        public static final String COLUMN_NAME_CODE = "code";
        /**
         * type is the first sort key of queryMailbox and one of the two match columns in
         * deleteMailboxFromIDAndType.
         */
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_SUBJECT = "subject";
        public static final String COLUMN_NAME_MSG = "msg";
        public static final String COLUMN_NAME_CLAN_ID = "clan_id";
        public static final String COLUMN_NAME_CLAN_NAME = "clan_name";
        public static final String COLUMN_NAME_CLAN_COLOR = "clan_color";
        /**
         * from_id is paired with type in the selection of deleteMailboxFromIDAndType.
         */
        public static final String COLUMN_NAME_FROM_ID = "from_id";
        public static final String COLUMN_NAME_FROM_NAME = "from_name";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_UNREAD = "unread";
    }
}
