/*
 * A map marker tied to one positioned object. It copies the object's position into a GeoPoint,
 * holds a symbol that can be swapped, and forwards taps and long presses to an optional listener
 * together with that object.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.features.Positionable;
import de.calvania.specialpro.models.map.MapPoint;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

final class IconImpl<T extends Positionable>
        implements Icon {
    private final TapListener<T> callback;
    private final T ref;

    /**
     * Volatile, so a point or symbol replaced by setPosition or setSymbol is seen by the thread
     * that reads getPoint or getMarker.
     */
    private volatile GeoPoint point;
    private volatile Symbol symbol;

    IconImpl(T ref, MapSymbol symbol, TapListener<T> callback) {
        this.point = new GeoPoint(ref.getPosition().getLatitude(), ref.getPosition().getLongitude());
        this.ref = ref;
        // The cast throws ClassCastException unless the symbol was made by this package.
        this.symbol = (Symbol) symbol;
        this.callback = callback;
    }

    @Override
    public boolean tap() {
        // With no listener, the tap is reported as unhandled.
        return callback != null && callback.onTap(ref);
    }

    @Override
    public boolean longPress() {
        return callback != null && callback.onLongPress(ref);
    }

    @Override
    public void setSymbol(MapSymbol symbol) {
        this.symbol = (Symbol) symbol;
    }

    @Override
    public void setPosition(MapPoint point) {
        this.point = new GeoPoint(point.getLatitude(), point.getLongitude());
    }

    // MarkerInterface
    @Override
    public MarkerSymbol getMarker() {
        return symbol.get();
    }

    @Override
    public GeoPoint getPoint() {
        return point;
    }
}
