package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.List;

/**
 * Interface for polygons made of map points.
 */
public interface Polygon {

    /**
     * Points that make up the polygon outline.
     */
    List<MapPoint> getPoints();
}
