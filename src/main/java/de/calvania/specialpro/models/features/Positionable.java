package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;

/**
 * Something that has a position on the map.
 */
public interface Positionable {

    /**
     * Location of this object on the map.
     */
    MapPoint getPosition();
}
