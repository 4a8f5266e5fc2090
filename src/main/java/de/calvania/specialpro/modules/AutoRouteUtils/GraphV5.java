/*
 * Loads a routing graph stored in SQLite into memory and answers nearest-point queries against it.
 * onLoad reads every check point, with its country and any obstacle JSON, then reads every way.
 * Ways are linked to their check points by 1-based id, and info points from near_objects are
 * merged into them by index range. loadPoints fetches one way's polyline from the points table on
 * demand. DataImpl keeps checkpoints and ways in lists addressed by id-1, and its search scans
 * points in a box around a position for the closest one. Each method opens the shared
 * GraphDataSource and closes it again before returning.
 */
package de.calvania.specialpro.modules.AutoRouteUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import de.calvania.specialpro.database.GraphDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.layer.autoroute.VTMCheckPoint;
import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.ObstacleBuilder;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.routes.IndexedInfoPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.modules.AutoRouteUtils.Graph.SearchResult;
import de.calvania.specialpro.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

class GraphV5 implements GraphLoader<VTMCheckPoint, VTMWay, VTMLinePoint> {

    @Override
    public Data<VTMCheckPoint, VTMWay, VTMLinePoint> onLoad() {
        final Gson gson = new Gson();
        DataImpl data;
        try {
            data = new DataImpl();
            SQLiteDatabase db = GraphDataSource.getInstance().open();
            // LOAD CheckPoints
            Cursor c = db.rawQuery("SELECT coords,feature,cc FROM check_points", null);
            data.checkPoints.ensureCapacity(c.getCount());
            VTMCheckPoint vtmCheckPoint;

            String json;
            while (c.moveToNext()) {
                // The check point is built from the packed coords column; its list position, not a
                // stored id, becomes its 1-based id.
                vtmCheckPoint = new VTMCheckPoint(c.getLong(0));
                vtmCheckPoint.setCountry(Country.resolve(c.getString(2)));
                // Added in row order, so a way's parent/target id N resolves through getCheckPoint
                // to the Nth row read here.
                data.checkPoints.add(vtmCheckPoint);
                json = c.getString(1);
                if (json != null) {
                    ObstacleBuilder builder = gson.fromJson(json, ObstacleBuilder.class);
                    // The position must be set on the builder before build() so the obstacle is
                    // anchored at this check point.
                    builder.setPosition(vtmCheckPoint);
                    vtmCheckPoint.setObstacle(builder.build());
                }
            }
            c.close();
            log.info("CheckPoints loaded: "+data.checkPoints.size());

            // NOW LOAD WAYS
            c = db.rawQuery("SELECT parent,target,distance,b_coords,e_coords,single,b_index,e_index,waterway from ways", null);
            Cursor co = db.rawQuery("SELECT point,coords,feature,cc from near_objects", null);

            int sIndex, eIndex;
            VTMWay vtmWay;
            // Reads the first near_objects row up front; null ends the merge below. The merge
            // walks this cursor once, so it relies on rows arriving in ascending index order,
            // matching the ways' ascending b_index/e_index ranges.
            IndexedInfoPoint infoPoint = IndexedInfoPoint.build(gson, co);
            data.ways.ensureCapacity(c.getCount());


            while (c.moveToNext()) {
                VTMCheckPoint parent = data.getCheckPoint(c.getInt(0));
                VTMCheckPoint child = data.getCheckPoint(c.getInt(1));
                // Id is size+1, so the first way gets 1, matching getWay(id-1); a single value of
                // 0 is passed as true.
                vtmWay = new VTMWay(data.ways.size()+1, parent, child, c.getInt(5) == 0, c.getDouble(2));
                data.ways.add(vtmWay);
                // Each coords long packs latitudeE6 in the high 32 bits and longitudeE6 in the low
                // 32. For example, (48000000L<<32)|11000000 yields lat 48000000 and lon 11000000.
                vtmWay.setLimits(new GeoPoint((int) (c.getLong(3) >> 32), (int) c.getLong(3)), new GeoPoint((int) (c.getLong(4) >> 32), (int) c.getLong(4)));
                sIndex = c.getInt(6);
                eIndex = c.getInt(7);
                // Consumes every pending info point whose index lies in [sIndex, eIndex]. A point
                // outside the range stays in infoPoint for the next way.
                while (infoPoint != null && infoPoint.getIndex() >= sIndex && infoPoint.getIndex() <= eIndex) {
                    // Distance marks and gas stations are consumed but not attached to any way.
                    if (infoPoint.getFeatureType() != FeatureType.DISTANCE_MARK && infoPoint.getFeatureType() != FeatureType.GAS_STATION) {
                        infoPoint.moveIndex(sIndex);
                        vtmWay.getInfoPoints().add(infoPoint);
                    }
                    // Advances the shared cursor; null marks the end of near_objects.
                    infoPoint = IndexedInfoPoint.build(gson, co);
                }
                json = c.getString(8);
                if (json != null) {
                    // The waterway obstacle is built without a position, unlike check point
                    // obstacles.
                    vtmWay.setWaterway(gson.fromJson(json, ObstacleBuilder.class).build());
                }
            }
            co.close();
            c.close();
            log.info("Ways loaded: "+data.ways.size());
        } catch (Throwable t) {
            log.error("Unable to load Graph as V5: "+t.getMessage());
            return null;
        } finally {
            GraphDataSource.getInstance().close();
        }
        return data;
    }

    @Override
    public List<VTMLinePoint> loadPoints(final int key, VTMWay target) {
        SQLiteDatabase db = GraphDataSource.getInstance().open();
        List<VTMLinePoint> points = new ArrayList<>();
        // Returns the way's points in cursor order, or an empty list when the way has none.
        Cursor c = db.rawQuery("SELECT latE6,lonE6 from points where way="+key, null);
        int size = c.getCount();
        if (size > 0) {
            ((ArrayList<VTMLinePoint>) points).ensureCapacity(size + 1);
            c.moveToFirst();
            do {
                points.add(new VTMLinePoint(c.getInt(0), c.getInt(1)));
            } while(c.moveToNext());
        }
        c.close();
        GraphDataSource.getInstance().close();
        return points;
    }

    /**
     * Graph data addressed by 1-based ids that map to list index id-1.
     */
    static class DataImpl extends GraphDataLogic {

        final ArrayList<VTMCheckPoint> checkPoints = new ArrayList<>();
        final ArrayList<VTMWay> ways = new ArrayList<>();

        @Override
        public VTMCheckPoint getCheckPoint(int id) {
            // Id 0 or an id above the count throws IndexOutOfBoundsException.
            return checkPoints.get(id-1);
        }

        @Override
        public VTMWay getWay(int id) {
            return ways.get(id-1);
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
        protected final SearchResult<VTMWay, VTMLinePoint> search(SQLiteDatabase db, MapPoint position) {
            // Derives points 5000 units away at bearings 0, 90, 180 and 270 to bound a box around
            // position.
            GeoPoint top = MathUtils.derivePosition(position, 5000, 0);
            GeoPoint right = MathUtils.derivePosition(position, 5000, 90);
            GeoPoint bottom = MathUtils.derivePosition(position, 5000, 180);
            GeoPoint left = MathUtils.derivePosition(position, 5000, 270);

            // Strict comparisons exclude points lying exactly on the box edge.
            final String condition = "latE6 > " + bottom.latitudeE6 + " AND latE6 < " + top.latitudeE6 + " AND lonE6 < " + right.longitudeE6 + " AND lonE6 > " + left.longitudeE6;
            Cursor cursor = db.rawQuery("SELECT latE6,lonE6,way from points where " + condition, null);
            // The first row seeds best. A later point replaces it only if strictly closer, so on a
            // tie the earliest row wins. With no row in the box the result is null.
            if (cursor != null && cursor.moveToNext()) {
                SearchResult<VTMWay, VTMLinePoint> best = makeResult(cursor);
                double dist = MathUtils.fastDistance(best.nearestPoint, position), nDist;
                while (cursor.moveToNext()) {
                    SearchResult<VTMWay, VTMLinePoint> result = makeResult(cursor);
                    nDist = MathUtils.fastDistance(result.nearestPoint, position);
                    if (nDist < dist) {
                        dist = nDist;
                        best = result;
                    }
                }
                cursor.close();
                return best;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        @Override
        protected final SearchResult<VTMWay, VTMLinePoint> makeResult(Cursor cursor) {
            VTMLinePoint linePoint = new VTMLinePoint(cursor.getInt(0), cursor.getInt(1));
            VTMWay way = getWay(cursor.getInt(2));
            // A split way is replaced by the split that holds linePoint, repeatedly, until a way
            // without splits is reached.
            while (way.hasSplits()) {
                way = way.getSplit(linePoint);
            }
            return new SearchResult<>(linePoint, way);
        }

        @Override
        protected int getVersion() {
            return 5;
        }

    }
}
