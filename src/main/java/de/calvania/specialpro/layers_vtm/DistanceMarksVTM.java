/*
 * Keeps a single process-wide layer that shows every distance mark as a text-only label in mark
 * layer 2, from zoom 12 up. from builds the instance on its first call. Later calls point it at
 * the given MapInterface, and when the night-mode flag changes they first mark the symbols
 * obsolete, because the label colour depends on that flag. removeInstance unloads the layer and
 * drops it.
 */
package de.calvania.specialpro.layers_vtm;

import android.content.Context;
import android.graphics.Color;

import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.FeatureUtils;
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
 * Layer on the map where the {@link DistanceMark} objects will be displayed on.
 */
public class DistanceMarksVTM extends VTMLayer<DistanceMark> {
    private static DistanceMarksVTM instance;
    private boolean nightModeEnabled;

    /**
     * Getter for {@link DistanceMarksVTM} instance
     */
    public static DistanceMarksVTM from(MapInterface mapInterface, boolean nightModeEnabled) {
        // The flag is stored and the symbols are marked obsolete before updateMap, so a change in
        // night mode never reuses labels drawn in the old colour.
        if (instance == null) {
            instance = new DistanceMarksVTM(mapInterface, nightModeEnabled);
        } else {
            if (nightModeEnabled != instance.nightModeEnabled) {
                instance.nightModeEnabled = nightModeEnabled;
                instance.setSymbolsObsolete();
                instance.updateMap(mapInterface);
            } else {
                instance.updateMap(mapInterface);
            }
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

    private DistanceMarksVTM(MapInterface mapInterface, boolean nightModeEnabled) {
        super(mapInterface);
        this.nightModeEnabled = nightModeEnabled;
    }

    @Override
    protected boolean canBeDisplayed(MapPosition mapPosition) {
        // Shown from zoom 12 up, one level lower than the bridges.
        return mapPosition.getZoomLevel() >= 12;
    }

    @Override
    protected void onLoadData(Context context, List<DistanceMark> data) {
        try {
            // If loading fails, the stack trace is printed and the list stays as it was, so no
            // marks are shown.
            data.addAll(VTMLocalDataSource.getInstance().loadDistanceMarks(null, 0.0));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onLoadSymbols(Context context, Map<DistanceMark, MarkerItem> target, List<DistanceMark> data) {
        Map<String, MarkerSymbol> symbols = new HashMap<>();
        for (DistanceMark distanceMark : data) {
            // The mark's display name serves both as the label text and as the cache key, so marks
            // with the same name share one symbol.
            String key = FeatureUtils.getDistanceMarkName(context, distanceMark);
            MarkerItem markerItem = new MarkerItem("", "", new GeoPoint(distanceMark.getPosition().getLatitude(), distanceMark.getPosition().getLongitude()));
            MarkerSymbol symbol = symbols.get(key);
            if (symbol == null) {
                // The label is white in night mode and black otherwise; the cache is rebuilt on
                // each load, so the colour follows the current flag.
                symbol = GraphicTools.createSymbolLabel(key, nightModeEnabled ? Color.WHITE : Color.BLACK, 21);
                symbols.put(key, symbol);
            }
            markerItem.setMarker(symbol);
            target.put(distanceMark, markerItem);
        }
    }

    @Override
    protected void onStart(MapInterface mapInterface, Collection<MarkerItem> items) {
        // Items are added to mark layer 2. onStop clears that whole layer.
        mapInterface.getMarkLayerHandler().use(2).addItems(items);
    }

    @Override
    protected void onStop(MapInterface mapInterface, Collection<MarkerItem> items) {
        // removeAllItems does not use the items argument.
        mapInterface.getMarkLayerHandler().use(2).removeAllItems();
    }
}
