/*
 * Adding object-country links and counting them for a country code.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

public interface ObjectCountriesDB extends DB {

    void save(SQLiteDatabase db, long idObject, long idCountry);

    int count(SQLiteDatabase db, String name);
}
