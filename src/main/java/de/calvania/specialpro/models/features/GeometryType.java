/*
 * Kinds of shape that Geometry.getType reports: point, polygon or multi-polygon.
 */
package de.calvania.specialpro.models.features;

public enum GeometryType {
    POINT, POLYGON, MULTI_POLYGON
}
