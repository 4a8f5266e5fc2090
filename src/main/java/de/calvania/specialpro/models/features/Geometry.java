/*
 * Shape contract with point, polygon and multi-polygon variants, each also giving a position.
 */
package de.calvania.specialpro.models.features;

import java.util.List;

public interface Geometry extends Positionable {

    List<Polygon> getPolygons();

    Polygon getPolygon();

    GeometryType getType();

}
