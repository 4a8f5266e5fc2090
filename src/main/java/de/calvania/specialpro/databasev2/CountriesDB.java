/*
 * Country lookups by code, and inserts that return the new row id.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

public interface CountriesDB extends DB {

    long loadId(SQLiteDatabase db, String name);

    long save(SQLiteDatabase db, String country);
}
