package de.calvania.specialpro.mapsim.symbols;

import de.calvania.specialpro.models.map.MapPoint;

/**
 * Represents an icon on the map.
 */
public interface MapIcon
{
    void setPosition(MapPoint point);

    /**
     * MapSymbol is used raw here, so a symbol of any drawable type is accepted.
     */
    void setSymbol( MapSymbol symbol );

    boolean tap();

    boolean longPress();
}
