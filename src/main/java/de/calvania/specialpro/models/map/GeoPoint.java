/*
 * Mapsforge LatLong that also serves as a MapPoint and carries a mutable distance used for
 * ordering. compareTo puts the GeoPoint with the smaller distance first. It falls back to LatLong
 * ordering when distances tie or the other point is a plain LatLong.
 */
package de.calvania.specialpro.models.map;

import android.location.Location;

import java.util.Locale;

import org.mapsforge.core.model.LatLong;

/**
 * @see MapPoint
 */
public class GeoPoint extends LatLong implements MapPoint {

    public double distance;

    public GeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    @Override
    public int compareTo(LatLong o) {
        // Equal points return 0 before distance is consulted, keeping the ordering consistent with
        // equals.
        if (equals(o)) {
            return 0;
        }
        if (GeoPoint.class.isInstance(o)) {
            final GeoPoint other = (GeoPoint) o;
            return distance > other.distance ? 1 :
                    distance < other.distance ? -1 :
                            super.compareTo(other);
        }
        return super.compareTo(o);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "(%.6f,%.6f)", getLatitude(), getLongitude());
    }
}
