/*
 * Saving one text value of a property for an object.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

public interface ObjectPropertiesDB extends DB {

    void save(SQLiteDatabase db, long idObject, long idProperty, String value);
}
