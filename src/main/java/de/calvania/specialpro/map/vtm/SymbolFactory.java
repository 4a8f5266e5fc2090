/*
 * Creates this package's symbols and icons for the generic symbol code. Bitmaps become
 * BitmapSymbols, and positioned objects become IconImpls that carry their tap listener.
 */
package de.calvania.specialpro.map.vtm;

import android.content.Context;
import android.graphics.Bitmap;

import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.features.Positionable;

final class SymbolFactory
        extends de.calvania.specialpro.mapsim.factory.SymbolFactory<de.calvania.specialpro.map.vtm.Icon> {

    SymbolFactory(Context context) {
        super(context);
    }

    @Override
    public MapSymbol createSymbol(Bitmap bitmap, int originX, int originY, boolean billboard) {
        // The origin is given in pixels; BitmapSymbol turns it into fractions of the bitmap size.
        return new BitmapSymbol(bitmap, originX, originY, billboard);
    }

    @Override
    public <T extends Positionable> Icon createIcon(T ref, MapSymbol symbol, TapListener<T> callback) {
        return new IconImpl<>(ref, symbol, callback);
    }
}
