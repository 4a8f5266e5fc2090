/*
 * Couples a MapIcon with its geographic position and symbol, so the icon layer can draw it
 * relative to a pixel origin and hit-test it.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.models.map.MapPoint;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.Point;

interface Icon
        extends MapIcon
{
    void draw(Canvas canvas, long mapSize, Point origin);
    MapPoint getPosition();
    Symbol getSymbol();
}
