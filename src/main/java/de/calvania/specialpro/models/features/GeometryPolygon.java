/*
 * Single polygon that is both a Geometry and its own editable Polygon, keeping points in insertion
 * order. getPolygon returns this, getPolygons throws, and getPosition is the first point.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.LinkedList;
import java.util.List;

final class GeometryPolygon implements Geometry, PolygonEditable {

    private final List<MapPoint> points = new LinkedList<>();

    @Override
    public List<Polygon> getPolygons() {
        throw new UnsupportedOperationException("JsonPolygon");
    }

    @Override
    public GeometryType getType() {
        return GeometryType.POLYGON;
    }

    /**
     * Throws IndexOutOfBoundsException while no point has been added.
     */
    @Override
    public MapPoint getPosition() {
        return getPoints().get(0);
    }

    /**
     * Returns the live list, so addPoint and direct edits act on the same storage.
     */
    @Override
    public List<MapPoint> getPoints() {
        return points;
    }

    @Override
    public void addPoint(MapPoint p) {
        points.add(p);
    }

    @Override
    public Polygon getPolygon() {
        return this;
    }
}
