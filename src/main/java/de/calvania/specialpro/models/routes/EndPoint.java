/*
 * End marker of a route line that carries the route's distance label.
 */
package de.calvania.specialpro.models.routes;

import de.calvania.specialpro.models.map.MapPointImpl;

import org.oscim.core.GeoPoint;

public class EndPoint extends VTMLinePoint implements DistanceLabeledPoint {

    private double distance;

    /**
     * Distance stays 0 until it is set.
     */
    public EndPoint(double lat, double lon) {
        super(lat, lon, PointType.ROUTE_END_POINT);
    }

    public EndPoint(double lat, double lon, double distance) {
        super(lat, lon, PointType.ROUTE_END_POINT);
        this.distance = distance;
    }

    public EndPoint(GeoPoint geoPoint, double distance) {
        super(MapPointImpl.of(geoPoint), PointType.ROUTE_END_POINT);
        this.distance = distance;
    }

    /**
     * Starts at distance 0, the same default the lat/lon constructor leaves.
     */
    public EndPoint(GeoPoint geoPoint) {
        this(geoPoint, 0D);
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public double getDistance() {
        return distance;
    }
}
