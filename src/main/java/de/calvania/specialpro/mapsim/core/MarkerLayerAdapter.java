/*
 * Puts MapLayer to work for marker icons. Each item's icon is made by the adapter's symbol factory
 * from the item and its symbol. UI updates go to an updater, where a null collection clears the
 * layer and any other collection is drawn. The updater is asked for tap support only when the
 * subclass implements TapListener.
 */
package de.calvania.specialpro.mapsim.core;

import android.view.View;

import de.calvania.specialpro.mapsim.factory.SymbolFactory;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.features.Positionable;

import java.util.Collection;

public abstract class MarkerLayerAdapter<Data extends Positionable, Icon extends MapIcon> extends MapLayer<Icon, Data> {
    protected final SymbolFactory<Icon> factory;
    private final LayerUpdater<Icon> updater;

    public MarkerLayerAdapter(MapAdapter<? extends View, Icon, ? extends MapPath> adapter, int listenerType) {
        super(adapter, listenerType);
        updater = adapter.createSymbolUpdater(this instanceof TapListener);
        factory = adapter.getSymbolFactory();
    }

    @Override
    protected final void updateLayer(Collection<Icon> items) {
        // MapLayer passes null to mean "remove everything" and the filtered icons to draw them.
        if (items == null) {
            updater.clear();
        } else {
            updater.draw(items);
        }
    }

    @Override
    protected final void redraw() {
        updater.redraw();
    }

    @Override
    protected Icon onLoadIcon(Data data, MapSymbol info) {
        return factory.createIcon(data, info);
    }
}
