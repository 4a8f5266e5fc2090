package de.calvania.specialpro.modelsv2.objects;

/**
 * An immutable geographical point.
 */
public final class GeoPoint16b implements GeoPoint {


    /**
     * Kept as doubles with no rounding and no range check.
     */
    private final double latitude;
    private final double longitude;

    /**
     * Creates a new GeoPoint from Latitude and Longitude.
     *
     * @param latitude
     * @param longitude
     */

    public GeoPoint16b(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copy-Constructor
     */

    public GeoPoint16b(final GeoPoint geoPoint) {
        // Copies any GeoPoint through its degree getters. A value already rounded to E6 stays as
        // it is.
        this(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * @return the Latitude in degrees.
     */
    public final double getLatitude() {
        return latitude;
    }

    /**
     * @return the Longitude in degrees.
     */

    public final double getLongitude() {
        return longitude;
    }

    /**
     * @return a human-readable, string representation of this GeoPoint.
     */
    @Override
    public String toString() {
        return String.format("GeoPoint{lat=%s, lon=%s}", this.getLatitude(), this.getLongitude());
    }
}
