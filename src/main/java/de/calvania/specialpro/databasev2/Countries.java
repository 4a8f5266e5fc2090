/*
 * Stores country codes in their own table, each with a numeric id, and serves as the CountriesDB
 * implementation reached through DBHelper.db(ENTITY).
 */
package de.calvania.specialpro.databasev2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class Countries extends Entity<CountriesDB> implements CountriesDB {

    /**
     * TABLE, ID and NAME are compile-time constants, so they are already set when this instance is
     * built above them.
     */
    public static final Entity<CountriesDB> ENTITY = new Countries();

    private final static String TABLE = "countries";
    private final static String ID = "country_id";
    private final static String NAME = "country_code";

    private Countries() {
        super(TABLE, ID, NAME);
    }

    @Override
    void onCreate(final SQLiteDatabase db) {
        db.execSQL(createTable(ID + " INTEGER NOT NULL", NAME + " TEXT NOT NULL", primaryKey(ID)));
        // The unique index is named countriescountry_code_index, and it makes a second save of the
        // same code fail.
        db.execSQL(createUniqueIndex(NAME));
    }

    @Override
    public long loadId(final SQLiteDatabase db, final String name) {
        // Stays -1 when no row has this code, and ObjectCountries.count checks for that value.
        long id = -1;
        final Cursor cursor = db.query(TABLE, getColumnsId(), NAME + " = ?", new String[]{name}, null, null, null);
        if (cursor.moveToNext()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    @Override
    public long save(final SQLiteDatabase db, final String country) {
        final ContentValues values = new ContentValues();
        values.put(NAME, country);
        return db.insert(TABLE, null, values);
    }
}
