/*
 * A marker layer whose bulk add appends every item first, then rebuilds the layer's item index
 * with a single populate call.
 */
package de.calvania.specialpro.map.vtm;

import java.util.Collection;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

class IconLayer
        extends ItemizedLayer<Icon> {
    IconLayer(Map map, MarkerSymbol symbol) {
        super(map, symbol);
    }

    @Override
    public final boolean addItems(Collection<Icon> items) {
        // The result says whether the list changed; populate runs either way.
        boolean added = mItemList.addAll(items);
        populate();
        return added;
    }
}
