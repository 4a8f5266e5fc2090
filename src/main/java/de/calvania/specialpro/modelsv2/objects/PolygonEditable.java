/*
 * Lets a polygon be built by appending points in order.
 */
package de.calvania.specialpro.modelsv2.objects;

public interface PolygonEditable extends Polygon {
    void addPoint(GeoPoint toAdd);
}
