package de.calvania.specialpro.modelsv2.objects;

/**
 * A mutable, <a href="http://wiki.openstreetmap.org/wiki/E6">E6</a> based geographical point.
 */

final class GeoPointEditable8b implements GeoPointEditable {

    // @see http://wiki.openstreetmap.org/wiki/E6
    private static final double E6 = 1E6;
    private static final double E6_INV = 1E-6;
    /**
     * E6 integers, rounded by truncation on every write.
     */
    private int latitude;
    private int longitude;

    /**
     * Leaves the point at (0, 0).
     */
    GeoPointEditable8b() {
    }

    /**
     * Creates a new GeoPoint from Latitude and Longitude.
     *
     * @param latitude
     * @param longitude
     */
    GeoPointEditable8b(final double latitude, final double longitude) {
        // Truncates toward zero: 52.1234567 becomes 52123456.
        this.latitude = (int) (latitude * E6);
        this.longitude = (int) (longitude * E6);
    }

    /**
     * Copy-Constructor
     */
    GeoPointEditable8b(final GeoPointEditable8b geoPoint) {
        // Copies the integers directly, so nothing is lost.
        this.latitude = geoPoint.latitude;
        this.longitude = geoPoint.longitude;
    }

    /**
     * Copy-Constructor
     */
    GeoPointEditable8b(final GeoPoint geoPoint) {
        // Goes through degrees, so an E6 source is cast again and may not keep its exact integer.
        // The GeoPointEditable8b constructor avoids this.
        this(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * @return the Latitude in degrees.
     */
    public final double getLatitude() {
        return this.latitude * E6_INV;
    }

    /**
     * @return the Longitude in degrees.
     */

    public final double getLongitude() {
        return this.longitude * E6_INV;
    }


    @Override
    public void setPosition(double latitude, double longitude) {
        // Truncates just like the constructor.
        this.latitude = (int) (latitude * E6);
        this.longitude = (int) (longitude * E6);
    }

    @Override
    public void setPosition(GeoPoint other) {
        // The other point is converted through its degree getters and truncated.
        this.latitude = (int) (other.getLatitude() * E6);
        this.longitude = (int) (other.getLongitude() * E6);
    }

    /**
     * @return a human-readable, string representation of this GeoPoint.
     */
    @Override
    public String toString() {
        return String.format("GeoPoint{lat=%s, lon=%s}", this.getLatitude(), this.getLongitude());
    }
}
