/*
 * Defines the contract between Graph and its versioned loaders. A loader builds a Data object once
 * with onLoad and later loads a way's line points on demand. The Data answers nearest-point
 * queries, block changes and lookups by id.
 */
package de.calvania.specialpro.modules.AutoRouteUtils;

import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.utils.Logger;

import java.util.List;

import org.oscim.core.GeoPoint;

interface GraphLoader<C, W, P> {
    /**
     * As an interface field this logger is implicitly static and final; both the loaders and Graph
     * log through it.
     */
    Logger log = Logger.getLogger(GraphLoader.class);

    /**
     * The loaders shown return null when loading fails, and Graph then moves on to the next
     * loader.
     */
    Data<C, W, P> onLoad();

    List<P> loadPoints(int wayID, VTMWay associatedWay);

    interface Data<C, W, P> {
        Graph.SearchResult<W, P> findNearestPoint(MapPoint point);

        void addBlockable(GeoPoint blockable, double blockageSize);

        void removeBlockable(GeoPoint blockable);

        void addBlock(GeoPoint blockage);

        void removeBlock(GeoPoint blockage);

        int getCheckPointsCount();

        int getRoutesCount();

        W getWay(int id);

        C getCheckPoint(int id);
    }
}
