/*
 * Holds the SQL schema and the content URIs for the provider's five tables. Each nested class
 * pairs a URI path with a table name and a CONTENT_URI built under the provider authority.
 * DBHelper runs the CREATE and DROP strings, and DataProvider registers the paths and maps them
 * back to table names. Channels, Sequences and Stages share one column layout and one key
 * interface, while Favorites and StoredEvents each have their own.
 */
package mivalor.mivalor.db;

import android.net.Uri;

import mivalor.mivalor.db.keys.ChannelsKeys;
import mivalor.mivalor.db.keys.FavoritesKeys;
import mivalor.mivalor.db.keys.StoredEventKeys;

public class Tables {

    public static final Uri AUTHORITY_URI= Uri.parse("content://"+ DataProvider.AUTHORITY);


    /**
     * id INTEGER PRIMARY KEY aliases SQLite's rowid, so the row id the provider's insert returns
     * equals the id supplied. Omitting any NOT NULL column makes the provider's ignore-conflict
     * insert yield -1 and fall through to an update. IF NOT EXISTS keeps a repeated run harmless.
     */
    public static final String CREATE_TABLE_CHANNELS="" +
            "CREATE TABLE IF NOT EXISTS Channels ( " +
            "id INTEGER PRIMARY KEY, " +
            "description TEXT NOT NULL, " +
            "name TEXT NOT NULL, " +
            "position INTEGER, " +
            "img TEXT NOT NULL, " +
            "in_is INTEGER NOT NULL, "+
            "play_url TEXT NOT NULL, "+
            "color TEXT NOT NULL, "+
            "alias TEXT NOT NULL);";

    /**
     * Same columns as Channels, only with color and play_url in swapped order, which does not
     * matter because inserts go through ContentValues by column name.
     */
    public static final String CREATE_TABLE_SEQUENCES="" +
            "CREATE TABLE IF NOT EXISTS Sequences ( " +
            "id INTEGER PRIMARY KEY, " +
            "description TEXT NOT NULL, " +
            "name TEXT NOT NULL, " +
            "position INTEGER, " +
            "img TEXT NOT NULL, " +
            "in_is INTEGER NOT NULL, "+
            "color TEXT NOT NULL, "+
            "play_url TEXT NOT NULL, "+
            "alias TEXT NOT NULL);";




    /**
     * The provider's query ignores the requested order for this table and sorts by singer
     * case-insensitively.
     */
    public static final String CREATE_TABLE_FAVORITES="" +
            "CREATE TABLE IF NOT EXISTS Favorites ( " +
            "id INTEGER PRIMARY KEY, " +
            "singer TEXT NOT NULL, " +
            "song TEXT NOT NULL, " +
            "is_stage_channel INTEGER NOT NULL, " +
            "channel TEXT NOT NULL, " +
            "img_600 TEXT NOT NULL, " +
            "img_150 TEXT NOT NULL, " +
            "img_100 TEXT NOT NULL);";



    public static final String CREATE_TABLE_STAGES="" +
            "CREATE TABLE IF NOT EXISTS Stages ( " +
            "id INTEGER PRIMARY KEY, " +
            "description TEXT NOT NULL, " +
            "name TEXT NOT NULL, " +
            "position INTEGER, " +
            "img TEXT NOT NULL, " +
            "in_is INTEGER NOT NULL, "+
            "color TEXT NOT NULL, "+
            "play_url TEXT NOT NULL, "+
            "alias TEXT NOT NULL);";

    /**
     * Because program_id is the primary key, each program holds at most one stored event. A second
     * insert for it updates event_id through the provider's fallback.
     */
    public static final String CREATE_TABLE_STORED_EVENTS="" +
            "CREATE TABLE IF NOT EXISTS StoredEvents ( " +
            "program_id INTEGER PRIMARY KEY, " +
            "event_id INTEGER NOT NULL );";

    /**
     * The DROP strings use the TABLE_NAME constants while the CREATE strings spell the names out.
     * Both must stay equal, or onUpgrade would leave the old table in place.
     */
    public static final String DROP_TABLE_CHANNELS="DROP TABLE IF EXISTS "  + ChannelsColumns.TABLE_NAME;
    public static final String DROP_TABLE_SEQUENCES="DROP TABLE IF EXISTS "  + SequencesColumns.TABLE_NAME;
    public static final String DROP_TABLE_FAVORITES="DROP TABLE IF EXISTS "  +  FavoritesColumns.TABLE_NAME;
    public static final String DROP_TABLE_STAGES="DROP TABLE IF EXISTS "  + StagesColumn.TABLE_NAME;
    public static final String DROP_TABLE_STORED_EVENTS="DROP TABLE IF EXISTS "  + StoredEventColumns.TABLE_NAME;



    /**
     * CONTENT_PATH and TABLE_NAME hold the same string. DataProvider registers the first with the
     * matcher and gets the second back from getTableName, so changing one alone breaks the
     * mapping.
     */
    public static abstract class ChannelsColumns implements ChannelsKeys {
        public  static final String CONTENT_PATH="Channels";
        public  static final String TABLE_NAME="Channels";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,  CONTENT_PATH);
        //columns are defined in the corresponding interface

    }

    /**
     * Reuses ChannelsKeys because its columns are the same as those of Channels.
     */
    public static abstract class SequencesColumns implements ChannelsKeys{
        public static final String CONTENT_PATH="Sequences";
        public static final String TABLE_NAME="Sequences";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,  CONTENT_PATH);
        //columns are defined in the corresponding interface
    }

    public static abstract class FavoritesColumns implements FavoritesKeys{
        public static final String CONTENT_PATH="Favorites";
        public static final String TABLE_NAME="Favorites";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,  CONTENT_PATH);
        //columns are defined in the corresponding interface
    }


    /**
     * Also built on ChannelsKeys, since the Stages table repeats the Channels column layout.
     */
    public static abstract class StagesColumn implements ChannelsKeys{
        public static final String CONTENT_PATH="Stages";
        public static final String TABLE_NAME="Stages";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,  CONTENT_PATH);
        //columns are defined in the corresponding interface
    }

    /**
     * The key interface here differs from the Channels one because this table holds only
     * program_id and event_id.
     */
    public static abstract class StoredEventColumns implements StoredEventKeys{
        public static final String CONTENT_PATH="StoredEvents";
        public static final String TABLE_NAME="StoredEvents";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,  CONTENT_PATH);
        //columns are defined in the corresponding interface
    }
}
