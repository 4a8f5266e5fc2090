/*
 * Immutable latitude and longitude pair. Constructors copy from another MapPoint, an Android
 * Location or a mapsforge LatLong, and a factory adapts VTM points.
 */
package de.calvania.specialpro.models.map;

import android.location.Location;

import java.util.Locale;

import org.mapsforge.core.model.LatLong;

/**
 * @see MapPoint
 */
public class MapPointImpl implements MapPoint {
    private final double latitude;
    private final double longitude;

    public MapPointImpl(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapPointImpl(final MapPoint other) {
        this(other.getLatitude(), other.getLongitude());
    }

    public MapPointImpl(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public MapPointImpl(LatLong latLong) {
        this(latLong.getLatitude(), latLong.getLongitude());
    }

    /**
     * A VTM point as MapPoint: the app's GeoPoint subclasses as they are, a raw GeoPoint wrapped.
     */
    public static MapPoint of(org.oscim.core.GeoPoint point) {
        // A VTM point that already implements MapPoint, such as InfoPointImpl, is returned
        // unchanged; any other has its coordinates copied into a new MapPointImpl.
        return point instanceof MapPoint ? (MapPoint) point : new MapPointImpl(point.getLatitude(), point.getLongitude());
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale; six
        // decimals print, for example, (52.520000,13.405000).
        return String.format(Locale.ROOT, "(%.6f,%.6f)", getLatitude(), getLongitude());
    }
}
