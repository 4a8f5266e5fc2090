/*
 * Loading a key-to-id map of all properties, and inserting a new key.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public interface PropertiesDB extends DB {

    Map<String, Long> loadIdForKeys(SQLiteDatabase db);

    long save(SQLiteDatabase db, String property);
}
