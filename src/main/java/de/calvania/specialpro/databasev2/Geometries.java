/*
 * Stores one geometry row per saved polygon, linked to an object, and hands the polygon's points
 * to Points under the new geometry id.
 */
package de.calvania.specialpro.databasev2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.modelsv2.objects.Polygon;

public final class Geometries extends Entity<GeometriesDB> implements GeometriesDB {

    public static final Geometries ENTITY = new Geometries();

    private final static String TABLE = "geometries";
    private final static String ID = "geometry_id";
    private final static String OBJECT_FK = "object_fk";

    private Geometries() {
        super(TABLE, ID, OBJECT_FK);
    }

    @Override
    void onCreate(final SQLiteDatabase db) {
        db.execSQL(createTable(
                ID + " INTEGER NOT NULL",
                OBJECT_FK + " INTEGER NOT NULL",
                primaryKey(ID),
                foreignKey(OBJECT_FK, Table.OBJECTS)));
    }

    @Override
    public void save(final SQLiteDatabase db, final long idObject, final Polygon polygon) {
        final ContentValues geometryValues = new ContentValues();
        geometryValues.put(OBJECT_FK, idObject);

        // open an own transaction only if the caller has none
        final boolean isTransaction = db.inTransaction();
        if (!isTransaction) {
            db.beginTransaction();
        }

        // The geometry insert must come first, since its returned id becomes the foreign key of
        // every point row.
        final long idGeometry = db.insert(TABLE, null, geometryValues);
        DBHelper.db(Points.ENTITY).save(db, idGeometry, polygon.getPoints());

        // When the caller owns the transaction, committing or rolling back is left to it, so the
        // geometry and its points land together with the caller's other writes.
        if (!isTransaction) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
