/*
 * Wraps a positionable object with a symbol and an optional tap listener, and forwards taps and
 * long presses to the listener with that object. Position and symbol are volatile, so a value set
 * on one thread is seen by the drawing thread. The position is read once from the object at
 * construction and afterwards changes only through setPosition.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.features.Positionable;
import de.calvania.specialpro.models.map.MapPoint;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

final class IconImpl<T extends Positionable>
        implements Icon
{
    private final T ref;
    private final TapListener<T> callback;
    private volatile MapPoint position;
    private volatile Symbol symbol;

    IconImpl(T ref, MapSymbol symbol, TapListener<T> callback)
    {
        this.ref = ref;
        // The cast throws ClassCastException unless the symbol is this package's Symbol type, such
        // as one made by SymbolFactory.createSymbol.
        this.symbol = (Symbol)symbol;
        this.callback = callback;
        this.position = ref.getPosition();
    }

    @Override
    public boolean tap()
    {
        // With no callback, the tap is reported as not handled.
        return callback != null && callback.onTap(ref);
    }

    @Override
    public boolean longPress()
    {
        return callback != null && callback.onLongPress(ref);
    }

    @Override
    public void setSymbol(MapSymbol symbol)
    {
        this.symbol = (Symbol)symbol;
    }

    @Override
    public void setPosition(MapPoint position)
    {
        this.position = position;
    }

    @Override
    public void draw(Canvas canvas, long mapSize, Point origin)
    {
        // The position is converted to absolute pixels at the current map size, then the viewport
        // origin is subtracted so the symbol is drawn in canvas coordinates. The int casts drop
        // fractional pixels.
        double mx = MercatorProjection.longitudeToPixelX(position.getLongitude(), mapSize);
        double my = MercatorProjection.latitudeToPixelY(position.getLatitude(), mapSize);
        int x = (int)(mx - origin.x);
        int y = (int)(my - origin.y);
        symbol.draw(canvas, x, y);
    }

    @Override
    public MapPoint getPosition()
    {
        return position;
    }

    @Override
    public Symbol getSymbol()
    {
        return symbol;
    }
}
