/*
 * Mutable feature contract used while building: setters for position, geometry, id and node, plus
 * a type calculation from the added properties.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;

public interface FeatureEditable extends Feature {

    void setPosition(MapPoint position);

    Geometry getGeometry();

    void setGeometry(Geometry geometry);

    FeatureType calculateType();

    void addProperty(String key, String value);

    void setId(long id);

    void setNode( String node);
    long getId();
}
