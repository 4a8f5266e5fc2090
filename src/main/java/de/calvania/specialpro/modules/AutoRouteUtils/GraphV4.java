/*
 * Loads the graph schema in which checkpoints and ways have no id column. Ids are implied by row
 * order starting at 1, and lookups subtract one to index ArrayLists. Each checkpoint also gets a
 * country resolved from its cc column. Ways store their begin and end coordinates directly, so no
 * join is needed. A way's line points are fetched on request from the points table by way id.
 */
package de.calvania.specialpro.modules.AutoRouteUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.database.GraphDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.layer.autoroute.VTMCheckPoint;
import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.models.routes.VTMLinePoint;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.oscim.core.GeoPoint;

class GraphV4 implements GraphLoader<VTMCheckPoint, VTMWay, VTMLinePoint> {
    @Override
    public Data<VTMCheckPoint, VTMWay, VTMLinePoint> onLoad() {
        try {
            DataImpl implementation = new DataImpl();

            SQLiteDatabase database = GraphDataSource.getInstance().open();
            // Row i, counting from 1, becomes checkpoint id i, and that is the id the parent and
            // target columns of ways are resolved against.
            Cursor cursor = database.rawQuery("SELECT lat,lon,cc FROM check_points", null);
            // Presizing from the row count spares the list from growing while rows are added.
            implementation.checkPoints.ensureCapacity(cursor.getCount());

            VTMCheckPoint checkPoint;
            while (cursor.moveToNext()) {
                checkPoint = new VTMCheckPoint(cursor.getDouble(0), cursor.getDouble(1));
                checkPoint.setCountry(Country.resolve(cursor.getString(2)));
                implementation.checkPoints.add(checkPoint);
            }

            cursor.close();
            log.info("CheckPoints loaded: " + implementation.checkPoints.size());

            cursor = database.rawQuery("SELECT parent,target,distance,b_lat,b_lon,e_lat,e_lon from ways", null);
            implementation.ways.ensureCapacity(cursor.getCount());

            while (cursor.moveToNext()) {
                // A parent or target outside 1 to size throws IndexOutOfBoundsException, which the
                // Throwable catch turns into a null return.
                VTMCheckPoint begCP = implementation.getCheckPoint(cursor.getInt(0));
                VTMCheckPoint endCP = implementation.getCheckPoint(cursor.getInt(1));

                // The id is taken as size plus one before the add, so it matches getWay's id minus
                // one. For example, the third row sees size 2, gets id 3 and is stored at index 2.
                VTMWay way = new VTMWay(implementation.ways.size() + 1, begCP, endCP, true, cursor.getDouble(2));
                implementation.ways.add(way);
                way.setLimits(new GeoPoint(cursor.getDouble(3), cursor.getDouble(4)),
                        new GeoPoint(cursor.getDouble(5), cursor.getDouble(6)));
            }

            cursor.close();
            log.info("Ways loaded: " + implementation.ways.size());

            return implementation;
        } catch (Throwable e) {
            log.error("Unable to load Graph as V4: " + e.getMessage());
        } finally {
            GraphDataSource.getInstance().close();
        }

        return null;
    }

    @Override
    public List<VTMLinePoint> loadPoints(int wayID, VTMWay associatedWay) {
        SQLiteDatabase mDatabase = GraphDataSource.getInstance().open();
        List<VTMLinePoint> points = new LinkedList<>();

        // This query has no ordering, unlike the pos ordering in GraphV1.
        Cursor cursor = mDatabase.rawQuery("SELECT lat,lon from points where way=" + wayID, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                points.add(new VTMLinePoint(cursor.getDouble(0), cursor.getDouble(1)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        GraphDataSource.getInstance().close();
        return points;
    }

    /**
     * Ids are positions in the lists: id 1 maps to index 0. Id 0 or an id beyond the size throws
     * instead of returning null.
     */
    static class DataImpl extends GraphDataLogic {
        final ArrayList<VTMCheckPoint> checkPoints = new ArrayList<>();
        final ArrayList<VTMWay> ways = new ArrayList<>();

        @Override
        public VTMCheckPoint getCheckPoint(int id) {
            return checkPoints.get(id - 1);
        }

        @Override
        public VTMWay getWay(int id) {
            return ways.get(id - 1);
        }

        @Override
        public int getCheckPointsCount() {
            return checkPoints.size();
        }

        @Override
        public int getRoutesCount() {
            return ways.size();
        }

        @Override
        protected int getVersion() {
            return 4;
        }
    }
}
