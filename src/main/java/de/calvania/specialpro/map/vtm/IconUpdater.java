/*
 * Owns one marker layer, added to the map at construction, and replaces its contents on each draw.
 * When clickable, it listens for item gestures and forwards them to the tapped icon.
 */
package de.calvania.specialpro.map.vtm;

import android.util.Log;

import de.calvania.specialpro.mapsim.core.LayerUpdater;

import java.util.Collection;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

final class IconUpdater
        implements LayerUpdater<Icon>, ItemizedLayer.OnItemGestureListener<Icon> {
    private final IconLayer layer;

    IconUpdater(Map map, MarkerSymbol defaultSymbol, boolean clickable) {
        if (clickable) {
            layer = new IconLayerClickable(map, defaultSymbol);
            // Only the clickable layer gets this listener, so plain layers never reach tap or
            // longPress.
            layer.setOnItemGestureListener(this);
        }
        else {
            layer = new IconLayer(map, defaultSymbol);
        }

        map.layers().add(layer);
    }

    @Override
    public void draw(Collection<Icon> drawables) {
        if (layer.size() > 0) {
            // The false flag skips a rebuild here, because addItems populates once after the new
            // items are in.
            layer.removeAllItems(false);
        }
        layer.addItems(drawables);
        layer.map().render();
    }

    @Override
    public void clear() {
        layer.removeAllItems();
        layer.map().render();
    }

    @Override
    public void redraw() {
        // Rebuilds the item index from the current items, for example after an icon's point or
        // symbol changed, then requests a frame.
        layer.populate();
        layer.map().render();
    }

    @Override
    public boolean onItemSingleTapUp(int index, Icon item) {
        Log.i("LayerUpdater", "onItemSingleTapUp: " + item);
        return item.tap();
    }

    @Override
    public boolean onItemLongPress(int index, Icon item) {
        Log.i("LayerUpdater", "onItemLongPress: " + item);
        return item.longPress();
    }
}
