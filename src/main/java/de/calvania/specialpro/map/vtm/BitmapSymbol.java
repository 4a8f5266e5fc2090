/*
 * Wraps an Android bitmap as a VTM marker symbol. It turns pixel offsets into fractions of the
 * bitmap size, and get returns the same MarkerSymbol on every call.
 */
package de.calvania.specialpro.map.vtm;

import android.graphics.Bitmap;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.MarkerSymbol;

final class BitmapSymbol implements Symbol {
    private final MarkerSymbol symbol;

    BitmapSymbol(Bitmap bitmap, float offsetX, float offsetY, boolean billboard) {
        AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
        // For example, offsetX 16 on a 32-pixel-wide bitmap gives 0.5.
        symbol = new MarkerSymbol(androidBitmap,
                offsetX / (float) bitmap.getWidth(),
                offsetY / (float) bitmap.getHeight(),
                billboard);
    }

    @Override
    public MarkerSymbol get() {
        return symbol;
    }
}
