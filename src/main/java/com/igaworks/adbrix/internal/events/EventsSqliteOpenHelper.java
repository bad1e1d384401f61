/*
 * Opens the SQLite file that holds stored events and creates its table from the EventsSchema SQL.
 * On a version change in either direction it drops the table and recreates it, so stored events
 * are discarded rather than migrated. Failures during that rebuild are logged instead of thrown.
 */
package com.igaworks.adbrix.internal.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.db.SqlSchema;
import com.igaworks.adbrix.internal.support.logger.Logger;

public class EventsSqliteOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "EventsSqliteOpenHelper";
    private static final String DATABASE_NAME = "com_igaworks_adbrix_events.db";

    /**
     * Raising this sends existing databases through onUpgrade, which drops every stored event.
     */
    private static final int DATABASE_VERSION = 1;
    private final SqlSchema sqlSchema;
    private final Logger logger;

    public EventsSqliteOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        sqlSchema = new EventsSchema();
        logger = Adbrix.getInstance().getLogger();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(sqlSchema.getCreateTableSql());
        logger.v(TAG, "Events Database onCreate");
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        logger.v(TAG, "Events Database onDowngrade");
        try {
            db.execSQL(sqlSchema.getDropTableSql());
            // Rebuilds through onCreate, so the table comes from the same schema SQL as a fresh
            // install.
            onCreate(db);
            db.setVersion(DATABASE_VERSION);
        } catch (final Exception e) {
            logger.e(TAG, "Events Database onDowngrade failed!", e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        try {
            db.execSQL(sqlSchema.getDropTableSql());
            // Recreates the table straight from the schema SQL rather than through onCreate.
            db.execSQL(sqlSchema.getCreateTableSql());
            logger.v(TAG, "Events Database onUpgrade");
        } catch (final Exception e) {
            logger.e(TAG, "Events Database onUpgrade failed!");
        }
    }
}
