/*
 * A day marker on a route line that carries a distance label and a day number.
 */
package de.calvania.specialpro.models.routes;

import de.calvania.specialpro.models.map.MapPointImpl;

import org.oscim.core.GeoPoint;

public class DayPoint extends VTMLinePoint implements DistanceLabeledPoint {
    /**
     * Font size for the day number, larger than the shared distance label size.
     */
    public static final float NUMBER_FONT_SIZE = 48F;

    private double distance;
    private int number;

    /**
     * Leaves distance and number at 0.
     */
    public DayPoint(double lat, double lon) {
        super(lat, lon, PointType.ROUTE_DAY_POINT);
    }

    public DayPoint(double lat, double lon, double distance, int number) {
        super(lat, lon, PointType.ROUTE_DAY_POINT);
        this.distance = distance;
        this.number = number;
    }

    /**
     * Distance stays 0 until setDistance is called.
     */
    public DayPoint(GeoPoint geoPoint, int number) {
        super(MapPointImpl.of(geoPoint), PointType.ROUTE_DAY_POINT);
        this.number = number;
    }

    /**
     * Defaults the day number to 1, so a point made from a GeoPoint alone always starts as day
     * one.
     */
    public DayPoint(GeoPoint geoPoint) {
        this(geoPoint, 1);
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
