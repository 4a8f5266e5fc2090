/*
 * Ordered list of points; lines and single points use it too.
 */
package de.calvania.specialpro.modelsv2.objects;

import java.util.List;

public interface Polygon {
    List<? extends GeoPoint> getPoints();
}
