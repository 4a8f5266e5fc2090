/*
 * Models one point of a planned route as a VTM GeoPoint, whose coordinates sit in integer
 * microdegree fields, tagged with a PointType and a cached country. Constructors build it from a
 * packed long, another point, degrees, microdegrees, or by interpolating between two points.
 * createFrom picks dedicated subclasses for start, day and end types. The country is copied when
 * the source is a VTMLinePoint, can be set directly, and is otherwise looked up on the first
 * getCountry call; hasCountry reads the field without triggering that lookup.
 */
package de.calvania.specialpro.models.routes;

import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.map.PointIdentifier;
import de.calvania.specialpro.utils.MathUtils;

import java.util.Locale;

import org.oscim.core.GeoPoint;

public class VTMLinePoint extends GeoPoint implements PointIdentifier, MapPoint {

    /**
     * Role of a point in the route; hasCountryFlag is true only for ROUTE_START_POINT and
     * ROUTE_END_POINT.
     */
    public enum PointType {
        ROUTE_START_POINT, ROUTE_DAY_POINT, ROUTE_END_POINT,
        ROUTE_SIMPLE_POINT, ROUTE_CHECK_POINT, ROUTE_TARGET_CHECK_POINT,
        ROUTE_INFO_POINT, ROUTE_COMPAT_INFO_POINT, ROUTE_BLOCK_POINT,;
    }

    private VTMLinePoint reference;
    final PointType pointType;
    private Country country;

    public VTMLinePoint() {
        super(0, 0);
        this.pointType = PointType.ROUTE_SIMPLE_POINT;
    }

    public VTMLinePoint(long location, PointType pointType) {
        // Unpacks microdegrees: the high 32 bits are the latitude and the low 32 bits, read as a
        // signed int, the longitude; latitude 52500000 in the high half with longitude 13400000 in
        // the low half gives 52.5, 13.4.
        super((int) (location >> 32), (int) location);
        this.pointType = pointType;
    }

    public VTMLinePoint(GeoPoint geoPoint) {
        this(MapPointImpl.of(geoPoint), PointType.ROUTE_SIMPLE_POINT);
        if (geoPoint instanceof VTMLinePoint) {
            this.country = ((VTMLinePoint) geoPoint).country;
        }
    }

    public VTMLinePoint(MapPoint mapPoint, PointType pointType) {
        super(mapPoint.getLatitude(),mapPoint.getLongitude());
        this.pointType = pointType;
        if (mapPoint instanceof VTMLinePoint) {
            this.country = ((VTMLinePoint) mapPoint).country;
        }
    }

    public VTMLinePoint(double latitude, double longitude) {
        this(latitude, longitude, PointType.ROUTE_SIMPLE_POINT);
    }

    public VTMLinePoint(int latitude, int longitude) {
        // Integer arguments reach the microdegree constructor of GeoPoint, so 52500000 means 52.5
        // degrees, unlike the double overload.
        super(latitude, longitude);
        this.pointType = PointType.ROUTE_SIMPLE_POINT;
    }

    public VTMLinePoint(double latitude, double longitude, PointType pointType) {
        super(latitude, longitude);
        this.pointType = pointType;
    }

    public VTMLinePoint(GeoPoint startPoint, GeoPoint endPoint, double percent) {
        this(startPoint.getLatitude(),
                startPoint.getLongitude(),
                endPoint.getLatitude(),
                endPoint.getLongitude(),
                percent);
    }

    private VTMLinePoint(double latitude1, double longitude1, double latitude2, double longitude2, double percent) {
        // Linear interpolation in degrees: percent 0 gives the start and 1 the end, and 0.25
        // between latitudes 50 and 52 gives 50.5; values outside 0 to 1 extrapolate along the same
        // line.
        super(latitude1 + (latitude2 - latitude1) * percent,
                longitude1 + (longitude2 - longitude1) * percent);
        this.pointType = PointType.ROUTE_SIMPLE_POINT;
    }

    public PointType getPointType() {
        return pointType;
    }

    public static VTMLinePoint createFrom(final GeoPoint geoPoint, final PointType newPointType) {
        switch (newPointType) {
            case ROUTE_START_POINT:
                return new StartPoint(geoPoint);
            case ROUTE_DAY_POINT:
                return new DayPoint(geoPoint);
            case ROUTE_END_POINT:
                return new EndPoint(geoPoint);
            default:
                return new VTMLinePoint(MapPointImpl.of(geoPoint), newPointType);
        }
    }

    public void setReference(VTMLinePoint reference) {
        this.reference = reference;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Country getCountry() {
        // The call's result is ignored, so a country only appears if the data source stores it on
        // this point; the field may still be null afterwards.
        if (this.country == null) {
            VTMLocalDataSource.getInstance().calculateCountry(this);
        }
        return this.country;
    }

    public boolean hasCountryFlag() {
        return pointType == PointType.ROUTE_START_POINT || pointType == PointType.ROUTE_END_POINT;
    }

    public boolean hasCountry() {
        return country != null;
    }

    @Override
    public boolean isDayPoint() {
        return pointType == PointType.ROUTE_DAY_POINT;
    }

    public double kilometersTo(final MapPoint mapPoint) {
        return MathUtils.distanceInKilometers(
                this.getLatitude(),
                this.getLongitude(),
                mapPoint.getLatitude(),
                mapPoint.getLongitude());
    }

    public double metersTo(final GeoPoint geoPoint) {
        return MathUtils.distanceInMeters(
                this.getLatitude(),
                this.getLongitude(),
                geoPoint.getLatitude(),
                geoPoint.getLongitude());
    }

    public boolean isEqualsTo(GeoPoint geoPoint) {
        // Compares the integer microdegree fields, so type and country are ignored and coordinates
        // mapping to the same microdegree count as equal.
        return this.latitudeE6 == geoPoint.latitudeE6 && this.longitudeE6 == geoPoint.longitudeE6;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal separator a dot on every device locale; six decimals match
        // microdegree precision.
        return String.format(Locale.ROOT,"(%.6f,%.6f)", getLatitude(), getLongitude());
    }
}
