/*
 * Adapts an IconLayer to the LayerUpdater interface. The constructor creates the layer and adds it
 * to the map view, and draw, clear and redraw hand off to the layer's replace, remove-all and
 * redraw requests.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.mapsim.core.LayerUpdater;

import java.util.Collection;

final class IconUpdater
        implements LayerUpdater<Icon>
{
    private final IconLayer layer;

    IconUpdater(org.mapsforge.map.android.view.MapView view, boolean handleTaps)
    {
        layer = new IconLayer(handleTaps);
        view.addLayer(layer);
    }

    @Override
    public void draw(Collection<Icon> icons)
    {
        layer.replaceItems(icons);
    }

    @Override
    public void clear()
    {
        layer.removeAllItems();
    }

    @Override
    public void redraw()
    {
        layer.requestRedraw();
    }
}
