/*
 * Exposes the five tables through a content provider, mapping each content URI to one table
 * through a static UriMatcher and getTableName. insert works as an upsert: it tries an insert that
 * ignores conflicts and, when that yields -1, updates the existing row keyed by id (program_id for
 * stored events). Writes notify observers of the URI unless a silent overload is used, and query
 * registers its cursor for those notifications, so a cursor watching a table is told of later
 * changes to it. The DBHelper is built in onCreate, which the framework runs before any other
 * call.
 */
package mivalor.mivalor.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mivalor.mivalor.utils.logging.DBL;

import java.util.Arrays;

public class DataProvider extends ContentProvider {

    private static final String TAG=DataProvider.class.getSimpleName();
    public static final String AUTHORITY= "mivalor.mivalor.db.DataProvider";
    /**
     * Shared by every instance and filled once in the static block; with NO_MATCH an unknown URI
     * matches -1, which getTableName turns into null.
     */
    private static final UriMatcher uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);

    private DBHelper mDB;

    /**
     * These values serve both as UriMatcher results and as switch labels in insert and
     * getTableName, so they must stay distinct.
     */
    public static final int CHANNELS_CODE=0;
    public static final int IMPULSIVE_SEQUENCES_CODE=1;
    public static final int FAVORITES_CODE=2;
    public static final int STAGES_CODE=3;
    public static final int STORED_EVENTS_CODE=4;


    static {
        // Only the bare table path matches; a URI with a row id appended (for example
        // .../Channels/5) finds no match, so delete, query and update return 0 or null for it.
        uriMatcher.addURI(AUTHORITY, Tables.ChannelsColumns.CONTENT_PATH, CHANNELS_CODE); //channels
        uriMatcher.addURI(AUTHORITY, Tables.SequencesColumns.CONTENT_PATH, IMPULSIVE_SEQUENCES_CODE); //sequences
        uriMatcher.addURI(AUTHORITY, Tables.FavoritesColumns.CONTENT_PATH, FAVORITES_CODE); //favorites
        uriMatcher.addURI(AUTHORITY, Tables.StagesColumn.CONTENT_PATH, STAGES_CODE); //stages
        uriMatcher.addURI(AUTHORITY, Tables.StoredEventColumns.CONTENT_PATH, STORED_EVENTS_CODE); //stored events
    }
    /**
     * Returns the number of rows removed, or 0 without opening the database for an unknown URI. A
     * null selection deletes every row of the table, as SQLiteDatabase.delete does.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String tablename = getTableName(uri);
        if( tablename == null)
            return 0;

        SQLiteDatabase db = mDB.getWritableDatabase();
        int res = db.delete(tablename, selection, selectionArgs);
        DBL.d(TAG, "delete from " + uri + ", res = " + res);
        // Observers are notified even when res is 0 and nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return res;
    }




    /**
     * Returns null for every URI; no MIME types are declared.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The public entry point is never silent.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        return insert(uri, values, false);
    }


    /**
     * Upsert for the five tables. The returned Uri is just the table name and row id, such as
     * "Channels/7", not a content URI. When the insert is ignored and the row updated instead, the
     * id part is -1, such as "Channels/-1". An unmatched URI returns null without touching the
     * database.
     */
    public Uri insert(Uri uri, ContentValues values, boolean isSilent){

        DBL.d(TAG, "insert to " + uri.toString() + ", silent = "+isSilent);
        int pathCode=uriMatcher.match(uri);
        switch (pathCode) {

            case CHANNELS_CODE  : {

                String table=getTableName(uri);

                SQLiteDatabase db = mDB.getWritableDatabase();

                // With CONFLICT_IGNORE, a row whose primary key already exists is left as is, and
                // insertWithOnConflict returns -1 instead of throwing. It also returns -1 on other
                // failures, such as a missing NOT NULL column.
                long rowID = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                DBL.d(TAG, "insertion result channel = " + rowID);


                if(rowID == -1)
                {
                    // Here the update is always silent, so the one notification below, governed by
                    // isSilent, is the only one this branch sends. The key is taken from the "id"
                    // entry of values.
                    update(uri, values, "id=?", new String[] {values.getAsString("id")}, true) ;
                    if(!isSilent)
                        getContext().getContentResolver().notifyChange(uri, null);

                    return Uri.parse(table + "/" + -1);
                }


                if(!isSilent)
                    getContext().getContentResolver().notifyChange(uri, null);

                return Uri.parse( table + "/" + rowID);

            }


            case IMPULSIVE_SEQUENCES_CODE: {

                String table=getTableName(uri);

                SQLiteDatabase db = mDB.getWritableDatabase();

                long rowID = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                DBL.d(TAG, "insertion result seq = " + rowID);


                if(rowID == -1)
                {

                    // Passing isSilent on means a non-silent call notifies once inside update and
                    // once more below.
                    update(uri, values, "id=?", new String[] {values.getAsString("id")}, isSilent) ;
                    if(!isSilent)
                        getContext().getContentResolver().notifyChange(uri, null);

                    return Uri.parse(table + "/" + -1);
                }


                if(!isSilent)
                    getContext().getContentResolver().notifyChange(uri, null);

                return Uri.parse(table + "/" + rowID);

            }



            case FAVORITES_CODE: {


                String table=getTableName(uri);

                SQLiteDatabase db = mDB.getWritableDatabase();

                long rowID = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                DBL.d(TAG, "insertion result favorites = " + rowID);


                if(rowID == -1)
                {
                    update(uri, values, "id=?", new String[] {values.getAsString("id")}, isSilent) ;
                    if(!isSilent)
                        getContext().getContentResolver().notifyChange(uri, null);

                    return Uri.parse(table + "/" + -1);
                }


                if(!isSilent)
                    getContext().getContentResolver().notifyChange(uri, null);


                return Uri.parse(table + "/" + rowID);

            }



            case STAGES_CODE: {
                String table=getTableName(uri);

                SQLiteDatabase db = mDB.getWritableDatabase();

                long rowID = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                DBL.d(TAG, "insertion result stages = " + rowID);


                if(rowID == -1)
                {
                    update(uri, values, "id=?", new String[] {values.getAsString("id")}, isSilent) ;
                    if(!isSilent)
                        getContext().getContentResolver().notifyChange(uri, null);


                    return Uri.parse(  table + "/" + -1);
                }


                if(!isSilent)
                    getContext().getContentResolver().notifyChange(uri, null);

                return Uri.parse( table + "/" + rowID);

            }


            case STORED_EVENTS_CODE: {
                String table=getTableName(uri);

                SQLiteDatabase db = mDB.getWritableDatabase();

                long rowID = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                DBL.d(TAG, "insertion result stages = " + rowID);


                if(rowID == -1)
                {
                    // StoredEvents has no id column; program_id is its primary key, so the
                    // fallback update matches on that instead.
                    update(uri, values, "program_id=?", new String[] {values.getAsString("program_id")}, isSilent) ;
                    if(!isSilent)
                        getContext().getContentResolver().notifyChange(uri, null);


                    return Uri.parse( table + "/" + -1);
                }


                if(!isSilent)
                    getContext().getContentResolver().notifyChange(uri, null);



                return Uri.parse( table + "/" + rowID);

            }

            default: return null;
        }

    }


    /**
     * Only builds the helper; the database file is opened lazily on the first getReadableDatabase
     * or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        mDB=new DBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // An unknown URI yields a null cursor rather than an exception.
        String tableName=getTableName(uri);
        if(tableName==null)
            return null;

        SQLiteDatabase db=mDB.getReadableDatabase();

        Cursor c=null;


            // favorites are always sorted by singer, ignoring the requested order
            if (uriMatcher.match(uri) == FAVORITES_CODE) {

                c = db.query(tableName, projection, selection, selectionArgs, null, null, "singer collate nocase", null);
            } else

                c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);

        // Ties the cursor to this exact URI, so a later notifyChange on it from insert, update or
        // delete reaches the cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        DBL.d(TAG, "query from " + uri + " w selection= " + selection + ", args = "+  Arrays.toString(selectionArgs ) + " , count = " + ( c == null ? 0 : c.getCount()));


        return c;

    }

    /**
     * The public entry point always notifies observers.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return update(uri, values, selection, selectionArgs, false);
    }


    /**
     * Returns the number of rows changed, or 0 for an unknown URI. insert calls this with isSilent
     * to control whether observers hear about the fallback update.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean isSilent){

        String tableName=getTableName(uri);
        if(tableName==null)
            return 0;

        SQLiteDatabase db=mDB.getWritableDatabase();

        int count=db.update(tableName, values, selection, selectionArgs);
        DBL.d(TAG, "update " + tableName + ", count = " + count + ", silent = " + isSilent);

        if(!isSilent)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }



    /**
     * Maps the matched code to its table name and returns null for anything unmatched. Every
     * caller checks for or avoids that null before using the database.
     */
    private String getTableName(Uri uri){

        String tablename=null;
        int pathCode=uriMatcher.match(uri);
        switch (pathCode){

            case CHANNELS_CODE: tablename=Tables.ChannelsColumns.TABLE_NAME; break;

            case IMPULSIVE_SEQUENCES_CODE: tablename=Tables.SequencesColumns.TABLE_NAME; break;
            case FAVORITES_CODE: tablename=Tables.FavoritesColumns.TABLE_NAME; break;
            case STAGES_CODE: tablename=Tables.StagesColumn.TABLE_NAME; break;

            case STORED_EVENTS_CODE: tablename=Tables.StoredEventColumns.TABLE_NAME; break;

            default: break;
        }

        return tablename;

    }
}
