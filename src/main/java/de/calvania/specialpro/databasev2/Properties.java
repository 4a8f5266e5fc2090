/*
 * Keeps a table of property keys, each unique, with an id and an integer code, so object values
 * can reference a property by id. loadIdForKeys reads every key into a key-to-id map, and save
 * adds one key.
 */
package de.calvania.specialpro.databasev2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class Properties extends Entity<PropertiesDB> implements PropertiesDB {

    public static final Properties ENTITY = new Properties();

    final static String TABLE = "properties";
    final static String ID = "prop_id";
    final static String KEY = "prop_key";
    private final static String CODE = "prop_code";

    private Properties() {
        super(TABLE, ID, CODE, KEY);
    }

    @Override
    void onCreate(final SQLiteDatabase db) {
        db.execSQL(createTable(
                ID + " INTEGER NOT NULL",
                CODE + " INTEGER NOT NULL",
                KEY + " TEXT NOT NULL",
                primaryKey(ID)));
        db.execSQL(createIndex(CODE));
        // A duplicate key fails to insert, and save then returns -1.
        db.execSQL(createUniqueIndex(KEY));
    }

    @Override
    public Map<String, Long> loadIdForKeys(final SQLiteDatabase db) {
        final Map<String, Long> objectPropertyIds = new HashMap<>();
        final Cursor cursor = db.query(TABLE, new String[]{KEY, ID}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Keys are unique, so no entry is overwritten.
            objectPropertyIds.put(cursor.getString(0), cursor.getLong(1));
        }
        cursor.close();
        return objectPropertyIds;
    }

    @Override
    public long save(final SQLiteDatabase db, final String propName) {
        final ContentValues values = new ContentValues();
        // Every property saved here gets the code -1.
        values.put(CODE, -1);
        values.put(KEY, propName);
        return db.insert(TABLE, null, values);
    }
}
