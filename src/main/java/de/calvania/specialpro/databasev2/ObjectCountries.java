/*
 * Links objects to countries through a table holding one object id and one country id per row. It
 * counts the links for a country code by first resolving the code through Countries.
 */
package de.calvania.specialpro.databasev2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class ObjectCountries extends Entity<ObjectCountriesDB> implements ObjectCountriesDB {

    public static final ObjectCountries ENTITY = new ObjectCountries();

    private final static String TABLE = "object_countries";
    private final static String ID = "object_country_id";
    private final static String OBJECT_FK = "object_fk";
    private final static String COUNTRY_FK = "country_fk";

    private ObjectCountries() {
        super(TABLE, ID, OBJECT_FK, COUNTRY_FK);
    }

    @Override
    void onCreate(final SQLiteDatabase db) {
        db.execSQL(createTable(
                ID + " INTEGER NOT NULL",
                OBJECT_FK + " INTEGER NOT NULL",
                COUNTRY_FK + " INTEGER NOT NULL",
                primaryKey(ID),
                foreignKey(OBJECT_FK, Table.OBJECTS),
                foreignKey(COUNTRY_FK, Table.COUNTRIES)));
    }

    @Override
    public void save(final SQLiteDatabase db, final long idObject, final long idCountry) {
        // Each call adds a row, and an existing pair is not looked up first.
        final ContentValues values = new ContentValues();
        values.put(OBJECT_FK, idObject);
        values.put(COUNTRY_FK, idCountry);
        db.insert(TABLE, null, values);
    }

    @Override
    public int count(final SQLiteDatabase db, final String code) {
        final long idCountry = DBHelper.db(Countries.ENTITY).loadId(db, code);
        // An unknown code ends here with 0, without querying the link table.
        if (idCountry == -1) {
            return 0;
        }

        int count = 0;
        // object_fk is NOT NULL, so COUNT(object_fk) equals the number of link rows for the
        // country, e.g. one object saved twice with country 3 counts 2.
        final Cursor cursor = db.rawQuery(String.format("SELECT COUNT(%1$s) FROM %2$s WHERE %3$s = %4$s", OBJECT_FK, TABLE, COUNTRY_FK, idCountry), null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }
}
