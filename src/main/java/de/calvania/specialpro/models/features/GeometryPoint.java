/*
 * Point geometry that is its own map point, so getPosition returns this. The polygon accessors
 * throw UnsupportedOperationException, so callers should check getType for POINT before calling
 * them.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

import java.util.List;

final class GeometryPoint extends MapPointImpl implements Geometry {

    GeometryPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    @Override
    public List<Polygon> getPolygons() {
        throw new UnsupportedOperationException("JsonPoint");

    }

    @Override
    public Polygon getPolygon() {
        throw new UnsupportedOperationException("JsonPoint");
    }

    @Override
    public GeometryType getType() {
        return GeometryType.POINT;
    }

    @Override
    public MapPoint getPosition() {
        return this;
    }
}
