/*
 * Saving a polygon as a geometry row plus its points, for an object id.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.modelsv2.objects.Polygon;

public interface GeometriesDB extends DB {

    void save(SQLiteDatabase db, long idObject, Polygon polygon);
}
