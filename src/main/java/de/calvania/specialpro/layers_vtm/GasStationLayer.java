/*
 * Shows gas-station markers as a single shared layer whose on/off state follows Settings. from()
 * creates the instance or rebinds it to the given map, then autoManage either loads and starts it
 * or, when the setting is off, unloads and drops it. Loading reads all stations from the local
 * data source. Each station becomes a MarkerItem sharing one symbol. Starting puts them on mark
 * layer slot 15, and they show from zoom level 10.
 */
package de.calvania.specialpro.layers_vtm;

import android.content.Context;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GasStationLayer extends VTMLayer<Feature> {

    private static GasStationLayer instance;
    private final MarkerSymbol symbol;

    private GasStationLayer(MapInterface mapInterface) {
        super(mapInterface);

        // The symbol is built once here from the scale setting, so a changed scale takes effect
        // only on a new instance.
        float width = Settings.getInstance().getGasUserScale();
        symbol = GraphicTools.createSymbol(mapInterface.getContext(), R.mipmap.ic_gas_station, width);
    }

    public static GasStationLayer from(MapInterface mapInterface) {


        if(instance == null) {

            instance = new GasStationLayer(mapInterface);
        }
        else {

            instance.updateMap(mapInterface);
        }

        instance.autoManage();
        return instance;
    }

    private void autoManage() {

        if(Settings.getInstance().getGasLayerEnabled()) {

            //automatically start layer if it is enabled by settings
            load();
            start();
        }
        else if(isLoaded()) {

            //remove layer if it is not enabled but already loaded
            removeInstance();
        }
    }

    public static boolean isLoaded() {
        return instance != null && instance.isDataLoaded();
    }

    public static void removeInstance() {

        if(instance != null) {
            instance.unload();
            instance = null;
        }
    }

    @Override
    protected void onLoadData(Context context, List<Feature> featureStorage) {

        VTMLocalDataSource dataStorage = VTMLocalDataSource.getInstance();

        try {
            // Any failure is printed and swallowed, so the layer then holds whatever was added,
            // possibly nothing.
            featureStorage.addAll(dataStorage.loadGasStationsMarks(null, 0));

        } catch (Throwable throwable) {

            throwable.printStackTrace();
        }
    }

    @Override
    protected void onLoadSymbols(Context context, Map<Feature, MarkerItem> itemStorage, List<Feature> dataStorage) {

        for (Feature data :
                dataStorage) {

            // Title and description are empty, and the feature itself serves as the item's uid.
            // The map key lets a feature be traced back to its marker.
            MarkerItem item = new MarkerItem(data, "", "", new GeoPoint(data.getPosition().getLatitude(), data.getPosition().getLongitude()));
            itemStorage.put(data, item);
            item.setMarker(symbol);
        }
    }

    @Override
    protected void onStart(MapInterface mapInterface, Collection<MarkerItem> allMarkerItems) {

        mapInterface.getMarkLayerHandler().use(15).addItems(allMarkerItems);
    }

    @Override
    protected void onStop(MapInterface mapInterface, Collection<MarkerItem> allMarkerItems) {

        // Clears the whole of slot 15, not only the items this layer added.
        mapInterface.getMarkLayerHandler().use(15).removeAllItems();
    }

    @Override
    protected boolean canBeDisplayed(MapPosition position) {

        // Hidden below zoom 10; for example level 9 fails and level 10 passes.
        return position.getZoomLevel() >= 10;
    }
}
