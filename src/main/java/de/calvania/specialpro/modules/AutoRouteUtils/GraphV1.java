/*
 * Loads the graph schema in which checkpoints and ways carry explicit database ids, and stores
 * both in hash maps keyed by those ids. Checkpoints are read first so that each way row can
 * resolve its parent and target checkpoints. The way query joins way_ends and two copies of points
 * to get each way's distance and its first and last coordinates. A way's line points are fetched
 * on request in pos order. Each operation opens the graph database and closes it again when done.
 */
package de.calvania.specialpro.modules.AutoRouteUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.database.GraphDataSource;
import de.calvania.specialpro.layer.autoroute.VTMCheckPoint;
import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.models.routes.VTMLinePoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.oscim.core.GeoPoint;

class GraphV1 implements GraphLoader<VTMCheckPoint, VTMWay, VTMLinePoint> {
    @Override
    public Data<VTMCheckPoint, VTMWay, VTMLinePoint> onLoad() {
        log.info("Graph V1");

        // Any Throwable, such as a missing table or column, is logged and turns into a null
        // return. The finally block closes the database both on success and on failure.
        try {
            DataImpl implementation = new DataImpl();

            SQLiteDatabase database = GraphDataSource.getInstance().open();
            Cursor cursor = database.rawQuery("select id,lat,lon from check_points order by id", null);

            VTMCheckPoint checkPoint;
            while (cursor.moveToNext()) {
                // Column 0 is the id used as the map key, and columns 1 and 2 are latitude and
                // longitude.
                checkPoint = new VTMCheckPoint(cursor.getDouble(1), cursor.getDouble(2));
                implementation.checkPoints.put(cursor.getInt(0), checkPoint);
            }

            cursor.close();
            log.info("CheckPoints loaded: " + implementation.checkPoints.size());

            // beg_point and end_point are point ids that are resolved against points twice, as
            // first and last. Because these are inner joins, a way lacking a way_ends row or
            // either end point is left out.
            cursor = database.rawQuery("select ways.id,parent,target,distance,first.lat,first.lon,last.lat,last.lon from ways JOIN way_ends on ways.id=way_ends.way JOIN points AS first ON beg_point=first.id JOIN points AS last ON end_point=last.id", null);
            while (cursor.moveToNext()) {
                int wayID = cursor.getInt(0);

                // HashMap.get returns null for an id with no loaded checkpoint, so such a way is
                // built with a null end.
                VTMCheckPoint begCP = implementation.getCheckPoint(cursor.getInt(1));
                VTMCheckPoint endCP = implementation.getCheckPoint(cursor.getInt(2));

                VTMWay way = new VTMWay(wayID, begCP, endCP, true, cursor.getDouble(3));
                implementation.ways.put(wayID, way);
                // The coordinates of the first and last points become the way's limits.
                way.setLimits(new GeoPoint(cursor.getDouble(4), cursor.getDouble(5)),
                        new GeoPoint(cursor.getDouble(6), cursor.getDouble(7)));
            }

            cursor.close();

            log.info("Ways loaded: " + implementation.ways.size());

            return implementation;
        } catch (Throwable e) {
            log.error("Unable to load Graph as V1: " + e.getMessage());
        } finally {
            GraphDataSource.getInstance().close();
        }

        return null;
    }

    @Override
    public List<VTMLinePoint> loadPoints(int wayID, VTMWay associatedWay) {
        SQLiteDatabase mDatabase = GraphDataSource.getInstance().open();
        List<VTMLinePoint> points = new LinkedList<>();

        // The pos ordering returns the points in sequence along the way.
        Cursor cursor = mDatabase.rawQuery("SELECT lat,lon from points where way=" + wayID + " order by pos asc", null);

        // A way with no stored points yields an empty list.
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
     * Uses hash maps keyed by database id, so ids do not need to be contiguous.
     */
    static class DataImpl extends GraphDataLogic {
        final HashMap<Integer, VTMCheckPoint> checkPoints = new HashMap<>();
        final HashMap<Integer, VTMWay> ways = new HashMap<>();

        @Override
        public VTMCheckPoint getCheckPoint(int id) {
            return checkPoints.get(id);
        }

        @Override
        public VTMWay getWay(int id) {
            return ways.get(id);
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
            return 1;
        }
    }
}
