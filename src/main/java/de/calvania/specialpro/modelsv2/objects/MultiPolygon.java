/*
 * Geometry exposed as an ordered list of polygons.
 */
package de.calvania.specialpro.modelsv2.objects;

import java.util.List;

public interface MultiPolygon {
    List<? extends Polygon> getPolygons();
}
