/*
 * Geometry that grows by appending new, empty editable polygons through addPolygon.
 */
package de.calvania.specialpro.models.features;

interface GeometryEditable extends Geometry {

    PolygonEditable addPolygon();

}
