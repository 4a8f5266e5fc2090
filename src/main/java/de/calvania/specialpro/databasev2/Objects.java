/*
 * Stores water objects by unique code with a latitude and longitude, and returns ids so other
 * tables can point at them. loadIdForCodes reads all rows into a code-to-id map, and save inserts
 * one object and returns its id.
 */
package de.calvania.specialpro.databasev2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.modelsv2.objects.GeoPoint;
import de.calvania.specialpro.modelsv2.objects.WaterObject;

import java.util.HashMap;
import java.util.Map;

public final class Objects extends Entity<ObjectsDB> implements ObjectsDB {

    public static final Objects ENTITY = new Objects();

    private final static String TABLE = "objects";
    private final static String ID = "object_id";
    private final static String CODE = "object";
    private final static String LATITUDE = "lat";
    private final static String LONGITUDE = "lon";

    private Objects() {
        super(TABLE, ID, CODE, LATITUDE, LONGITUDE);
    }

    @Override
    void onCreate(final SQLiteDatabase db) {
        db.execSQL(createTable(
                ID + " INTEGER NOT NULL",
                CODE + " TEXT NOT NULL",
                LATITUDE + " REAL NOT NULL",
                LONGITUDE + " REAL NOT NULL",
                primaryKey(ID)));
        // The unique index on the code means a second save of the same code fails, and insert then
        // returns -1.
        db.execSQL(createUniqueIndex(CODE));
        // The index is named lat_lon_index and covers both coordinates.
        db.execSQL(createIndex(LATITUDE, LONGITUDE));
    }

    @Override
    public Map<String, Long> loadIdForCodes(final SQLiteDatabase db) {
        final Map<String, Long> objectCodes = new HashMap<>();
        final Cursor cursor = db.query(TABLE, new String[]{CODE, ID}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Codes are unique, so each row gives its own map entry and none is overwritten.
            objectCodes.put(cursor.getString(0), cursor.getLong(1));
        }
        cursor.close();
        return objectCodes;
    }

    @Override
    public long save(final SQLiteDatabase db, final WaterObject object) {
        final ContentValues values = new ContentValues();
        final GeoPoint position = object.getPosition();
        values.put(CODE, object.getCode());
        values.put(LATITUDE, position.getLatitude());
        values.put(LONGITUDE, position.getLongitude());
        // Only the code and position of the object are stored here.
        return db.insert(TABLE, null, values);
    }
}
