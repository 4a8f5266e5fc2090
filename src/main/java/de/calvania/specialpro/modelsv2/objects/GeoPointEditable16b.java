package de.calvania.specialpro.modelsv2.objects;

/**
 * a mutable, double based geographical point.
 */

final class GeoPointEditable16b implements GeoPointEditable {


    /**
     * Doubles with no rounding, so values from the constructor or setPosition are stored exactly.
     */
    private double latitude;
    private double longitude;


    /**
     * Leaves the point at (0, 0).
     */
    public GeoPointEditable16b() {
    }

    /**
     * Creates a new GeoPoint from Latitude and Longitude.
     *
     * @param latitude
     * @param longitude
     */
    public GeoPointEditable16b(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copy-Constructor
     */
    public GeoPointEditable16b(final GeoPoint geoPoint) {
        this(geoPoint.getLatitude(), geoPoint.getLongitude());
    }


    /**
     * @return the Latitude in degrees.
     */
    public final double getLatitude() {
        return this.latitude;
    }

    /**
     * @return the Longitude in degrees.
     */

    public final double getLongitude() {
        return this.longitude;
    }


    public final void setPosition(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies the other point's values at call time. Later changes to that point are not followed.
     */
    public final void setPosition(final GeoPoint geoPoint) {
        this.latitude = geoPoint.getLatitude();
        this.longitude = geoPoint.getLongitude();
    }

    /**
     * @return a human-readable, string representation of this GeoPoint.
     */
    @Override
    public String toString() {
        return String.format("GeoPoint{lat=%s, lon=%s}", this.getLatitude(), this.getLongitude());
    }
}
