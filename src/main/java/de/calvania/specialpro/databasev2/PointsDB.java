/*
 * Saving a list of points under one geometry id, one row per point.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.modelsv2.objects.GeoPoint;

import java.util.List;

public interface PointsDB extends DB {
    void save(SQLiteDatabase db, long idGeometry, List<? extends GeoPoint> geoPoints);
}
