/*
 * Stores the points of a geometry as rows with a latitude, a longitude and the geometry id.
 */
package de.calvania.specialpro.databasev2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.modelsv2.objects.GeoPoint;

import java.util.List;

public final class Points extends Entity<PointsDB> implements PointsDB {

    public static final Points ENTITY = new Points();

    private final static String TABLE = "points";
    private final static String ID = "point_id";
    private final static String LATITUDE = "point_lat";
    private final static String LONGITUDE = "point_lon";
    private final static String GEOMETRY_FK = "geometry_fk";

    private Points() {
        super(TABLE, ID, LATITUDE, LONGITUDE, GEOMETRY_FK);
    }

    @Override
    void onCreate(final SQLiteDatabase db) {
        db.execSQL(createTable(
                ID + " INTEGER NOT NULL",
                LATITUDE + " REAL NOT NULL",
                LONGITUDE + " REAL NOT NULL",
                GEOMETRY_FK + " INTEGER NOT NULL",
                primaryKey(ID),
                foreignKey(GEOMETRY_FK, Table.GEOMETRIES)));
        // The index is named point_lat_point_lon_index and covers both coordinates.
        db.execSQL(createIndex(LATITUDE, LONGITUDE));
    }

    @Override
    public void save(final SQLiteDatabase db, final long idGeometry, final List<? extends GeoPoint> geoPoints) {
        final ContentValues values = new ContentValues();
        // One ContentValues is reused: the geometry id is put once and stays, while each loop pass
        // overwrites latitude and longitude before inserting.
        values.put(GEOMETRY_FK, idGeometry);
        // An empty list inserts nothing. No transaction is opened here, so grouping the inserts is
        // up to the caller, as Geometries.save does.
        for (final GeoPoint geoPoint : geoPoints) {
            values.put(LATITUDE, geoPoint.getLatitude());
            values.put(LONGITUDE, geoPoint.getLongitude());
            db.insert(TABLE, null, values);
        }
    }
}
