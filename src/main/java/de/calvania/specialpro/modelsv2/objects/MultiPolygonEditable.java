/*
 * Lets a geometry grow one polygon at a time, as the JSON deserializer does.
 */
package de.calvania.specialpro.modelsv2.objects;

public interface MultiPolygonEditable extends MultiPolygon {
    void addPolygon(Polygon toAdd);
}
