/*
 * Describes a water object by code, types, string properties and polygon geometry, with one
 * position point.
 */
package de.calvania.specialpro.modelsv2.objects;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface WaterObject {
    String getCode();

    GeoPoint getPosition();

    Set<ObjectType> getTypes();
    boolean matchesType(ObjectType other);

    Map<String,String> getProperties();

    List<? extends Polygon> getPolygons();
}
