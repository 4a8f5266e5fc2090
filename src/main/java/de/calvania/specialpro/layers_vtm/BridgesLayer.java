/*
 * Keeps a single process-wide layer that loads every bridge mark from the local data source. Each
 * mark becomes a MarkerItem with a bridge icon and a height label, and the items go into mark
 * layer 3 of the map's mark-layer handler. The first call to from builds the instance; later calls
 * only point it at the given MapInterface. removeInstance unloads the layer and drops it, so the
 * next from builds a new one. The overridden VTMLayer hooks supply the data and symbols, add and
 * remove the items, and allow display only from zoom 13 up.
 */
package de.calvania.specialpro.layers_vtm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.features.BridgeMark;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Layer on the map where the {@link BridgeMark} objects will be displayed on.
 */
public class BridgesLayer extends VTMLayer<BridgeMark> {
    /**
     * Static, so the same layer and its loaded data persist across map interfaces until
     * removeInstance runs.
     */
    private static BridgesLayer instance;
    private final Bitmap movableBitmap, fixedBitmap;
    private final float textSize;

    /**
     * Getter for {@link BridgesLayer} instance
     */
    public static BridgesLayer from(MapInterface mapInterface) {
        if (instance == null) {
            instance = new BridgesLayer(mapInterface);
        } else {
            instance.updateMap(mapInterface);
        }
        return instance;
    }

    public static boolean isLoaded() {
        return instance != null && instance.isDataLoaded();
    }

    /**
     * Removes this layer instance from map
     */
    public static void removeInstance() {
        if (instance != null) {
            instance.unload();
            instance = null;
        }
    }

    private BridgesLayer(MapInterface mapInterface) {
        super(mapInterface);
        final Resources resources = mapInterface.getContext().getResources();
        // textSize is 12 × scaledDensity × the user's bridge scale ÷ GraphicTools.DENSITY. For
        // example, when scaledDensity equals DENSITY and the scale is 1, it is 12. It is computed
        // only once, so a change in settings takes effect only after removeInstance.
        this.textSize = 12.0F * resources.getDisplayMetrics().scaledDensity * Settings.getInstance().getBridgesUserScale() / GraphicTools.DENSITY;
        // Both base icons are built once and shared by every symbol this layer creates.
        this.movableBitmap = GraphicTools.nativeBridge(mapInterface.getContext(), R.drawable.bridge_movable, textSize);
        this.fixedBitmap = GraphicTools.nativeBridge(mapInterface.getContext(), R.drawable.bridge, textSize);
    }

    @Override
    protected boolean canBeDisplayed(MapPosition mapPosition) {
        return mapPosition.getZoomLevel() >= 13;
    }

    @Override
    protected void onLoadData(Context context, List<BridgeMark> data) {
        try {
            // If loading fails, the stack trace is printed and nothing is added, so the layer
            // shows no bridges.
            data.addAll(VTMLocalDataSource.getInstance().loadBridgeMarks(null, 0.0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLoadSymbols(Context context, Map<BridgeMark, MarkerItem> target, List<BridgeMark> data) {
        Map<String, MarkerSymbol> symbols = new HashMap<>();
        for (BridgeMark bridgeMark : data) {
            String height = bridgeMark.getHeightWithUnit();
            // With no known height, a movable bridge gets an empty label and a fixed bridge gets
            // "?".
            if (height == null) {
                if (bridgeMark.isMovable()) {
                    height = "";
                } else {
                    height = "?";
                }
            }
            // The BridgeMark itself is passed as the item's first argument, with empty title and
            // description.
            MarkerItem markerItem = new MarkerItem(bridgeMark, "", "", new GeoPoint(bridgeMark.getPosition().getLatitude(), bridgeMark.getPosition().getLongitude()));
            target.put(bridgeMark, markerItem);

            String key;

            // Symbols are shared per key. Movable and fixed bridges each get one symbol per
            // height text.
            if (bridgeMark.isMovable()) {
                // For example, an unknown fixed bridge uses key "F-?" and an unknown movable
                // bridge uses "M-", so all unknown fixed bridges share one symbol.
                key = "M-" + height;
            } else {
                key = "F-" + height;
            }

            MarkerSymbol symbol = symbols.get(key);

            // The cache lives only for this call, so symbols are shared within a single load and
            // not across loads.
            if (symbol == null) {
                symbol = GraphicTools.createSymbol(bridgeMark.isMovable() ? movableBitmap : fixedBitmap,
                        height, Color.BLACK, textSize);
                symbols.put(key, symbol);
            }

            markerItem.setMarker(symbol);
        }
    }

    @Override
    protected void onStart(MapInterface mapInterface, Collection<MarkerItem> items) {
        // Items are added to mark layer 3. onStop clears every item in that layer, not only these.
        mapInterface.getMarkLayerHandler().use(3).addItems(items);
    }

    @Override
    protected void onStop(MapInterface mapInterface, Collection<MarkerItem> items) {
        // removeAllItems does not use the items argument.
        mapInterface.getMarkLayerHandler().use(3).removeAllItems();
    }
}
