/*
 * Opens the app's SQLite database file and builds its five tables from the DDL strings in Tables.
 * An upgrade drops every table and recreates it, so all stored rows are lost whenever the version
 * rises.
 */
package mivalor.mivalor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG=DBHelper.class.getSimpleName();

    public static final String DATABASE_NAME="IB.db";
    /**
     * Raising this number makes the framework call onUpgrade on the next open, which empties all
     * five tables.
     */
    public static final int DATABASE_VERSION=13;



    public DBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate helper" );
        db.execSQL(Tables.CREATE_TABLE_CHANNELS);
        db.execSQL(Tables.CREATE_TABLE_SEQUENCES);
        db.execSQL(Tables.CREATE_TABLE_FAVORITES);
        db.execSQL(Tables.CREATE_TABLE_STAGES);
        db.execSQL(Tables.CREATE_TABLE_STORED_EVENTS);
    }



    /**
     * oldVersion and newVersion are not consulted: each table is dropped and onCreate rebuilds the
     * schema from scratch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade helper" );
        db.execSQL(Tables.DROP_TABLE_CHANNELS);
        db.execSQL(Tables.DROP_TABLE_SEQUENCES);
        db.execSQL(Tables.DROP_TABLE_FAVORITES);
        db.execSQL(Tables.DROP_TABLE_STAGES);
        db.execSQL(Tables.DROP_TABLE_STORED_EVENTS);
        onCreate(db);
    }


}
