/*
 * Creates one IconLayer per marker group, adds each to the map under that group number, and routes
 * all their gesture events to a single callback. Item taps and long presses pass straight through.
 * A tap or long press that hits nothing is counted per layer and is forwarded only once as many
 * layers as were created have reported it, as index -1 with a MarkerItem at the tapped map
 * position.
 */
package de.calvania.specialpro.handlers;

import android.content.Context;

import de.calvania.specialpro.R;
import de.calvania.specialpro.layers_vtm.IconLayer;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.HashMap;

import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public final class MarkLayerHandler implements IconLayer.OnItemGestureListener {

    private final HashMap<Integer, IconLayer> layerHashMap;
    private final ItemizedLayer.OnItemGestureListener<MarkerInterface> callBack;
    private final Map map;
    private final MarkerSymbol defaultSymbol;

    /**
     * Counts nothing-selected reports since the last forwarded event. triggerCount holds the
     * number of layers, which is 11 after build().
     */
    private int events = 0;
    private int triggerCount = 0;

    public MarkLayerHandler(Map map, Context context, ItemizedLayer.OnItemGestureListener<MarkerInterface> callBack) {
        layerHashMap = new HashMap<Integer, IconLayer>();
        this.map = map;
        this.callBack = callBack;
        defaultSymbol = GraphicTools.createSymbol(context, R.drawable.autoroute_cross, 1.0);
        build();
    }

    /**
     * Any group number passed to use() must be one of the numbers created here.
     */
    private void build() {
        createLayer(2); //Weather Symbols
        createLayer(3); //Cross Symbols
        createLayer(15); //Routes
        createLayer(6); //Place Markers
        createLayer(7); //Harbours
        createLayer(8); //Other
        createLayer(9); //Important points INFO
        createLayer(10); //Important points Infra
        createLayer(11); //Important points Data
        createLayer(12); //Important points Check
        createLayer(16); //Danger
    }

    private void createLayer(int group) {
        IconLayer layer = new IconLayer(map, defaultSymbol);
        layer.setOnItemGestureListener(this);
        layerHashMap.put(group, layer);
        map.layers().add(layer, group);
        triggerCount++;
    }

    public IconLayer use(int id) {
        // An unknown group number raises an Error instead of returning null.
        if (!layerHashMap.containsKey(id)) {
            throw new Error("Group " + id + " not found in MarkLayerHandler");
        }
        return layerHashMap.get(id);
    }

    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        if (callBack.onItemSingleTapUp(index, item)) {
            // An item hit clears the miss counter, so a partial count from other layers does not
            // carry over into the next gesture.
            if (events != 0) {
                events = 0;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        if (callBack.onItemLongPress(index, item)) {
            if (events != 0) {
                events = 0;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTapNothingSelected(MotionEvent event) {
        ++events;
        // With 11 layers, the first ten misses return false. The eleventh resets the counter and
        // forwards the tap with the geo point converted from the screen coordinates.
        if (events == triggerCount) {
            events = 0;
            return callBack.onItemSingleTapUp(-1, new MarkerItem(event, "", "", map.viewport().fromScreenPoint(event.getX(), event.getY())));
        }
        return false;
    }

    @Override
    public boolean onLongPressNothingSelected(MotionEvent event) {
        ++events;
        if (events == triggerCount) {
            events = 0;
            return callBack.onItemLongPress(-1, new MarkerItem("", "", map.viewport().fromScreenPoint(event.getX(), event.getY())));
        }
        return false;
    }

}
