/*
 * Keeps one lazily built road graph and answers nearest-point and nearest-way queries against it.
 * The private constructor tries the GraphV5, GraphV4 and GraphV1 loaders in that order. It keeps
 * the first non-null result of onLoad, and also keeps the loader that produced it so that later
 * point loading uses the matching schema. Queries go to the loaded data's findNearestPoint, and
 * block changes pass straight through to that data.
 */
package de.calvania.specialpro.modules.AutoRouteUtils;

import de.calvania.specialpro.layer.autoroute.VTMCheckPoint;
import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.utils.MathUtils;

import java.util.List;

import org.oscim.core.GeoPoint;

public final class Graph {
    private static Graph instance = null;

    private GraphLoader.Data<VTMCheckPoint, VTMWay, VTMLinePoint> data;
    private GraphLoader<VTMCheckPoint, VTMWay, VTMLinePoint> loader;

    /**
     * The order of the checks sets the fallback order, from V5 to V4 to V1. Each later loader runs
     * only if every earlier one returned null, and the last loader assigned stays in the loader
     * field.
     */
    private Graph() {
        if (data == null) {
            loader = new GraphV5();
            data = loader.onLoad();
        }

        if (data == null) {
            loader = new GraphV4();
            data = loader.onLoad();
        }

        if (data == null) {
            loader = new GraphV1();
            data = loader.onLoad();
        }

        GraphLoader.log.info("Loaded: " + data);
    }

    /**
     * The first call runs the whole loader chain, and every later call returns that same instance.
     */
    public static Graph getInstance() {
        if (instance == null) {
            instance = new Graph();
        }

        return instance;
    }

    /**
     * Finds the stored point nearest to the query point and lets its way derive a position from
     * that point and the query. The result is null when no point was found or when the derived
     * position is more than radiusKM away. For example, with a radius of 0.5 and a derived point
     * 0.7 km off, the method returns null.
     */
    public VTMLinePoint findDerivedPoint(MapPoint point, double radiusKM) {
        VTMLinePoint derived = null;
        SearchResult<VTMWay, VTMLinePoint> result = findNearestPoint(point);

        if (result != null) {
            derived = result.way.derivePosition(result.nearestPoint, point);
            if (MathUtils.distanceInKilometers(derived, point) > radiusKM) {
                return null;
            }
        }

        return derived;
    }

    /**
     * Uses the loader that supplied data, so the point query fits the loaded graph version.
     */
    public List<VTMLinePoint> loadPoints(int wayID, VTMWay associatedWay) {
        return loader.loadPoints(wayID, associatedWay);
    }

    private SearchResult<VTMWay, VTMLinePoint> findNearestPoint(MapPoint point) {
        return data.findNearestPoint(point);
    }

    /**
     * Returns the way of the nearest stored point, or null when the search found nothing.
     */
    public VTMWay findWay(GeoPoint point) {
        SearchResult<VTMWay, VTMLinePoint> result = findNearestPoint(MapPointImpl.of(point));

        if (result != null) {
            return result.way;
        }

        return null;
    }

    public int getCheckPointCount() {
        return data.getCheckPointsCount();
    }

    public int getRouteCount() {
        return data.getRoutesCount();
    }

    public synchronized void addBlockable(GeoPoint point, double size) {
        data.addBlockable(point, size);
    }

    public synchronized void removeBlockable(GeoPoint point) {
        data.removeBlockable(point);
    }

    public void addBlock(GeoPoint point) {
        data.addBlock(point);
    }

    public void removeBlock(GeoPoint point) {
        data.removeBlock(point);
    }

    /**
     * Pairs a nearest point with the way it was found on; note that the constructor takes the
     * point first.
     */
    static class SearchResult<W, P> {
        W way;
        P nearestPoint;

        SearchResult(P nearestPoint, W way) {
            this.way = way;
            this.nearestPoint = nearestPoint;
        }
    }

    /**
     * Links a blocking position's id to the checkpoint that gets blocked and unblocked.
     */
    static class BlockInfo {
        int id;
        VTMCheckPoint blockage;

        BlockInfo(int id, VTMCheckPoint blockage) {
            this.id = id;
            this.blockage = blockage;
        }
    }
}
