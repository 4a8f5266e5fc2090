/*
 * Adds setters, property and polygon appending, and a reset to a water object.
 */
package de.calvania.specialpro.modelsv2.objects;

import java.util.Collection;

public interface WaterObjectEditable extends WaterObject {
    void setCode(String code);

    void addProperty(String name, String value);

    void addPolygons(Collection<? extends Polygon> polygons);

    void clear();

}
