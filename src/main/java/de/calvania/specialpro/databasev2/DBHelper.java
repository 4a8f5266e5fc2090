/*
 * Opens the objects.db SQLite file at version 1 and builds or upgrades the schema by passing each
 * call on to every Table's entity in declaration order.
 */
package de.calvania.specialpro.databasev2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.calvania.specialpro.application.Application;

public final class DBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "objects.db";
    private final static int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static SQLiteOpenHelper getInstance() {
        return Application.getDBHelper();
    }

    /**
     * Returns the entity itself typed as its operations interface, e.g. db(Countries.ENTITY) gives
     * a CountriesDB.
     */
    public static <T extends DB> T db(final Entity<T> entity) {
        return entity.localDB;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        for (final Table table : Table.values()) {
            table.getEntity().onCreate(db);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        for (final Table table : Table.values()) {
            table.getEntity().onUpdate(db, oldVersion, newVersion);
        }
    }

    public void check() {
        // Opening for writing runs onCreate or onUpgrade when needed, and the connection is closed
        // right after.
        getWritableDatabase();
        close();
    }
}
