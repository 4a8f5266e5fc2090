/*
 * Adds in-place repositioning, from degrees or another point, to a point.
 */
package de.calvania.specialpro.modelsv2.objects;

public interface GeoPointEditable extends GeoPoint {
    void setPosition(double latitude, double longitude);

    void setPosition(GeoPoint other);
}
