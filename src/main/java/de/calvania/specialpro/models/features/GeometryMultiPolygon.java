/*
 * Multi-polygon geometry that keeps its polygons in insertion order; addPolygon appends a new
 * empty GeometryPolygon, and the caller then fills it with points. Its position is the first point
 * of the first polygon.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.LinkedList;
import java.util.List;

final class GeometryMultiPolygon implements GeometryEditable {

    private final List<Polygon> polygons = new LinkedList<>();

    /**
     * Returns the live list, so changes made by callers change this geometry.
     */
    @Override
    public List<Polygon> getPolygons() {
        return polygons;
    }

    /**
     * Throws IndexOutOfBoundsException until a polygon has been added.
     */
    @Override
    public Polygon getPolygon() {
        return polygons.get(0);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.MULTI_POLYGON;
    }

    /**
     * Needs at least one polygon that holds at least one point.
     */
    @Override
    public MapPoint getPosition() {
        return getPolygon().getPoints().get(0);
    }

    @Override
    public PolygonEditable addPolygon() {
        final GeometryPolygon polygon = new GeometryPolygon();
        polygons.add(polygon);
        return polygon;
    }
}
