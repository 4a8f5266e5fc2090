/*
 * Gives read access to a vessel's descriptive data, with every value except the position as text.
 */
package de.calvania.specialpro.models.ais;

import de.calvania.specialpro.models.features.Positionable;
import de.calvania.specialpro.models.map.MapPoint;

public interface AISObject extends Positionable {

    String getName();

    String getCallSign();

    String getDestination();

    MapPoint getPosition();
    
    String getMMSI();

    String getLength();

    String getWidth();

    String getSpeed();
}
