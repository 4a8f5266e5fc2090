/*
 * Adds to MapSymbol drawing at a canvas pixel and the squared-distance hit test that the icon
 * layer uses to pick the closest tapped icon.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.mapsim.symbols.MapSymbol;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;

interface Symbol
        extends MapSymbol<Bitmap>
{
    void draw(Canvas canvas, int cx, int cy);
    int tapDelta(int testX, int testY, int cx, int cy, int resultDistance);
}
