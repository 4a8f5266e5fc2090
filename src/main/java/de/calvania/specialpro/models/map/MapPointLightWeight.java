/*
 * MapPoint that keeps coordinates as int micro degrees and converts them back to doubles on each
 * getter call.
 */
package de.calvania.specialpro.models.map;

import java.util.Locale;

/**
 * Stores the coordinates as integer micro degrees, which results in a
 * lesser memory usage.
 */
public final class MapPointLightWeight implements MapPoint {

    private static final double E6 = 1_000_000;
    private static final double E6_INV = 1 / E6;

    private final int latitudeE6;
    private final int longitudeE6;

    public MapPointLightWeight(double latitude, double longitude) {
        // The cast truncates toward zero, dropping anything below one micro degree: 52.5200009 is
        // stored as 52520000 and reads back as 52.52. Values up to 180 degrees fit in an int.
        this.latitudeE6 = (int) (latitude * E6);
        this.longitudeE6 = (int) (longitude * E6);
    }

    public MapPointLightWeight(MapPoint point) {
        this(point.getLatitude(), point.getLongitude());
    }

    @Override
    public double getLatitude() {
        return latitudeE6 * E6_INV;
    }

    @Override
    public double getLongitude() {
        return longitudeE6 * E6_INV;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "(%.6f,%.6f)", getLatitude(), getLongitude());
    }
}
