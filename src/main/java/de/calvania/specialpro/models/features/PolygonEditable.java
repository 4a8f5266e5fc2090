package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;

/**
 * A polygon that points can be added to.
 */
public interface PolygonEditable extends Polygon {

    /**
     * Adds one point to this polygon.
     */
    void addPoint(MapPoint point);
}
