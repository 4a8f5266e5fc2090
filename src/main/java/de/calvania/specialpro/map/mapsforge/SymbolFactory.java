/*
 * Produces this package's concrete symbols and icons for the generic factory. Bitmaps become
 * BitmapSymbols anchored by the given offset, and icons wrap a positionable object with its symbol
 * and tap listener. Symbols passed to createIcon must come from createSymbol, because IconImpl
 * casts them to Symbol.
 */
package de.calvania.specialpro.map.mapsforge;

import android.content.Context;
import android.graphics.Bitmap;

import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.features.Positionable;

final class SymbolFactory
        extends de.calvania.specialpro.mapsim.factory.SymbolFactory<Icon>
{
    SymbolFactory(Context context)
    {
        super(context);
    }

    @Override
    public MapSymbol createSymbol(Bitmap bitmap, int dx, int dy, boolean autoAnchor)
    {
        return new BitmapSymbol(bitmap, dx, dy, autoAnchor);
    }

    @Override
    public <T extends Positionable> Icon createIcon(T ref, MapSymbol symbol, TapListener<T> callback)
    {
        return new IconImpl<>(ref, symbol, callback);
    }
}
