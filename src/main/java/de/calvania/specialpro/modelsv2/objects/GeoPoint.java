/*
 * Read-only coordinate pair in degrees, backed by doubles or microdegree integers.
 */
package de.calvania.specialpro.modelsv2.objects;

public interface GeoPoint {

    double getLatitude();

    double getLongitude();

}
