/*
 * Stores property values per object as rows holding an object id, a property id and a text value,
 * in a table that references objects and properties.
 */
package de.calvania.specialpro.databasev2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public final class ObjectProperties extends Entity<ObjectPropertiesDB> implements ObjectPropertiesDB {

    public static final ObjectProperties ENTITY = new ObjectProperties();

    final static String TABLE = "object_properties";
    final static String ID = "object_property_id";
    final static String VALUE = "prop_value";
    final static String OBJECT_FK = "object_fk";
    final static String PROPERTY_FK = "prop_fk";

    private ObjectProperties() {
        super(TABLE, ID, VALUE, OBJECT_FK, PROPERTY_FK);
    }

    @Override
    void onCreate(final SQLiteDatabase db) {
        // Values compare case-insensitively through COLLATE NOCASE, both in comparisons and in the
        // index built on them.
        db.execSQL(createTable(
                ID + " INTEGER NOT NULL",
                VALUE + " TEXT NOT NULL COLLATE NOCASE",
                OBJECT_FK + " INTEGER NOT NULL",
                PROPERTY_FK + " INTEGER NOT NULL",
                primaryKey(ID),
                foreignKey(OBJECT_FK, Table.OBJECTS),
                foreignKey(PROPERTY_FK, Table.PROPERTIES)));
        // The index is named object_propertiesprop_value_index and covers the value column.
        db.execSQL(createIndex(VALUE));
    }

    @Override
    public void save(final SQLiteDatabase db, final long idObject, final long idProperty, final String value) {
        final ContentValues values = new ContentValues();
        values.put(OBJECT_FK, idObject);
        values.put(PROPERTY_FK, idProperty);
        values.put(VALUE, value);
        // Each call adds a row, and the result of insert, the new id or -1, is not returned.
        db.insert(TABLE, null, values);
    }
}
