/*
 * Puts MapLayer to work for drawn paths over route data. Each route is compiled by the adapter's
 * path factory using the style from onLoadStyle. No symbol is involved, since onLoadSymbol returns
 * null and onLoadIcon ignores it. Layer updates go to a path updater, where null clears the layer
 * and any other collection is drawn.
 */
package de.calvania.specialpro.mapsim.core;

import android.view.View;

import de.calvania.specialpro.mapsim.factory.PathFactory;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.PathStyle;
import de.calvania.specialpro.models.tracks.Route;

import java.util.Collection;

public abstract class PathLayerAdapter<Data extends Route, Path extends MapPath> extends MapLayer<Path, Data> {
    private LayerUpdater<Path> updater;
    protected PathFactory<Path> factory;

    public PathLayerAdapter(MapAdapter<? extends View, ? extends MapIcon, Path> adapter, int listenerType) {
        super(adapter, listenerType);

        updater = adapter.createPathUpdater();
        factory = adapter.getPathFactory();
    }

    @Override
    protected final void updateLayer(Collection<Path> items) {
        // Null comes from MapLayer's clear request, and any other collection is the filtered set
        // to draw.
        if (items == null) {
            updater.clear();
        } else {
            updater.draw(items);
        }
    }

    @Override
    protected final Path onLoadIcon(Data data, MapSymbol info) {
        // The path is compiled from the route and the subclass's style. The MapSymbol argument is
        // always the null from onLoadSymbol and is unused.
        PathStyle ps = onLoadStyle(data);
        return factory.compile(data, ps);
    }

    @Override
    protected final void redraw() {
        updater.redraw();
    }

    protected abstract PathStyle onLoadStyle(Data data);

    @Override
    protected final MapSymbol onLoadSymbol(Data data) {
        return null;
    }
}
