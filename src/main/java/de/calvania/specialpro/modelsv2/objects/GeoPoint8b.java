package de.calvania.specialpro.modelsv2.objects;

/**
 * An immutable, <a href="http://wiki.openstreetmap.org/wiki/E6">E6</a> based geographical point.
 * <p>
 */
public final class GeoPoint8b implements GeoPoint {

    // @see http://wiki.openstreetmap.org/wiki/E6
    private static final double E6 = 1E6;
    private static final double E6_INV = 1E-6;
    /**
     * E6 integers. The range of plus or minus 180 degrees is 180000000, well inside int.
     */
    private final int latitude;
    private final int longitude;

    /**
     * Creates a new GeoPoint from Latitude and Longitude.
     *
     * @param latitude
     * @param longitude
     */
    public GeoPoint8b(final double latitude, final double longitude) {
        // The cast truncates toward zero: 52.1234567 becomes 52123456, and -0.0000009 becomes 0.
        this.latitude = (int) (latitude * E6);
        this.longitude = (int) (longitude * E6);
    }

    /**
     * Copy-Constructor
     */
    public GeoPoint8b(final GeoPoint8b geoPoint) {
        // Copies the integers directly, with no round trip through degrees.
        this.latitude = geoPoint.latitude;
        this.longitude = geoPoint.longitude;
    }

    /**
     * Copy-Constructor
     */
    public GeoPoint8b(final GeoPoint geoPoint) {
        this(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * @return the Latitude in degrees.
     */
    public final double getLatitude() {
        // The product with 1E-6 can carry floating-point noise, which then shows in toString.
        return this.latitude * E6_INV;
    }

    /**
     * @return the Longitude in degrees.
     */

    public final double getLongitude() {
        return this.longitude * E6_INV;
    }


    /**
     * @return a human-readable, string representation of this GeoPoint.
     */
    @Override
    public String toString() {
        return String.format("GeoPoint{lat=%s, lon=%s}", this.getLatitude(), this.getLongitude());
    }
}
