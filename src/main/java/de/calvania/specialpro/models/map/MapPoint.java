package de.calvania.specialpro.models.map;

/**
 * Small holder for latitude and longitude.
 *
 * @see GeoPoint
 * @see MapPointImpl
 */
public interface MapPoint {

    /**
     * Latitude in degrees.
     */
    double getLatitude();

    double getLongitude();
}
