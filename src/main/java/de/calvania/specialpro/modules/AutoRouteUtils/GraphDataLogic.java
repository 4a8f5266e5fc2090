/*
 * Holds the nearest-point search and blocking logic shared by the versioned graph data classes.
 * Subclasses supply lookups of ways and checkpoints by id, plus a version number. findNearestPoint
 * opens the graph database and queries the points table inside a box around the query point. Each
 * row becomes a candidate pairing the point with its way, resolved down through splits, and the
 * candidate with the smallest fastDistance wins. Block requests look up the position in blockInfos
 * and toggle the stored checkpoint.
 */
package de.calvania.specialpro.modules.AutoRouteUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.database.GraphDataSource;
import de.calvania.specialpro.layer.autoroute.VTMCheckPoint;
import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.utils.MathUtils;

import java.util.HashMap;

import org.oscim.core.GeoPoint;

abstract class GraphDataLogic implements GraphLoader.Data<VTMCheckPoint, VTMWay, VTMLinePoint> {
    /**
     * Maps a position to its block info; addBlock and removeBlock ignore any position without an
     * entry.
     */
    final HashMap<GeoPoint, Graph.BlockInfo> blockInfos = new HashMap<>();

    protected Graph.SearchResult<VTMWay, VTMLinePoint> search(SQLiteDatabase database, MapPoint point) {
        Graph.SearchResult<VTMWay, VTMLinePoint> result = null;

        // Four points at distance 5000 on bearings 0, 90, 180 and 270 give the north, east, south
        // and west edges of the search box.
        GeoPoint nord = MathUtils.derivePosition(point, 5000, 0);
        GeoPoint ost = MathUtils.derivePosition(point, 5000, 90);
        GeoPoint sued = MathUtils.derivePosition(point, 5000, 180);
        GeoPoint west = MathUtils.derivePosition(point, 5000, 270);

        // Keeps only rows strictly inside the box: latitude between the south and north edges, and
        // longitude between the west and east edges.
        String where = "lat > " + sued.getLatitude() + " AND lat < " + nord.getLatitude() + " AND lon < " + ost.getLongitude() + " AND lon > " + west.getLongitude();
        Cursor cursor = database.rawQuery("SELECT lat,lon,way from points where " + where, null);

        // The first row seeds the best candidate and the loop compares the rest against it. A null
        // cursor or an empty result leaves the result null.
        if (cursor != null && cursor.moveToNext()) {
            result = makeResult(cursor);
            double smallestDistance = MathUtils.fastDistance(result.nearestPoint, point);

            double distance;
            Graph.SearchResult<VTMWay, VTMLinePoint> optionalResult;

            while (cursor.moveToNext()) {
                optionalResult = makeResult(cursor);
                distance = MathUtils.fastDistance(optionalResult.nearestPoint, point);
                // The comparison is strict, so on equal distances the earlier row is kept.
                if (distance < smallestDistance) {
                    result = optionalResult;
                    smallestDistance = distance;
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    protected Graph.SearchResult<VTMWay, VTMLinePoint> makeResult(Cursor cursor) {
        VTMLinePoint nearestPoint = new VTMLinePoint(cursor.getDouble(0), cursor.getDouble(1));
        VTMWay way = getWay(cursor.getInt(2));

        // Replaces the way with the split that holds the point until a way without splits remains,
        // so every result names a leaf way.
        while (way.hasSplits()) {
            way = way.getSplit(nearestPoint);
        }

        return new Graph.SearchResult<>(nearestPoint, way);
    }

    @Override
    public final Graph.SearchResult<VTMWay, VTMLinePoint> findNearestPoint(MapPoint point) {
        // The database is opened only for this search and is closed right after it.
        Graph.SearchResult<VTMWay, VTMLinePoint> result = search(GraphDataSource.getInstance().open(), point);
        GraphDataSource.getInstance().close();

        return result;
    }

    @Override
    public final void removeBlock(GeoPoint point) {
        Graph.BlockInfo blockInfo = this.blockInfos.get(point);

        if (blockInfo != null) {
            blockInfo.blockage.unBlock();
        }
    }

    @Override
    public final void addBlock(GeoPoint point) {
        Graph.BlockInfo blockInfo = this.blockInfos.get(point);

        if (blockInfo != null) {
            blockInfo.blockage.block();
        }
    }

    @Override
    public final void addBlockable(GeoPoint blockable, double blockageSize) {
    }

    @Override
    public final void removeBlockable(GeoPoint blockable) {
    }

    @Override
    public String toString() {
        // Produces text such as "Graph V4", which Graph's "Loaded:" log line prints.
        return "Graph V" + getVersion();
    }

    protected abstract int getVersion();
}
