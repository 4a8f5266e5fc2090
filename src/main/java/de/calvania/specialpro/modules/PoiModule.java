/*
 * Shows stored POI waypoints as markers on marker layer slot 8, with one MarkerItem per
 * GPXWayPoint kept in a map keyed by the waypoint. Markers are built from the local database on
 * the first start, or one at a time through add and refresh, while stop and start only take them
 * off and put them back on the layer. A deletion from the POI dialog removes the database row, the
 * map entry and the layer item together. from() keeps one static instance and replaces it when a
 * different MapInterface is passed.
 */
package de.calvania.specialpro.modules;

import android.widget.Toast;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.PoiDialog;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.HashMap;

import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;

public class PoiModule implements PoiDialog.PoiListener {

    private static PoiModule instance;

    private MapInterface mapInterface;

    private boolean loaded = false;
    /**
     * Lookups and removals depend on GPXWayPoint's equals and hashCode; putting an equal waypoint
     * again replaces its marker.
     */
    private HashMap<GPXWayPoint, MarkerInterface> points = new HashMap<>();
    private final float scale;

    private boolean enabled = false;

    public PoiModule(final MapInterface mapInterface) {
        this.mapInterface = mapInterface;
        // Read once, so a scale of 2 gives symbols at 1.0 until a new instance is built.
        this.scale = Settings.getInstance().getPOIUserScale() * 0.5f;
    }

    public static boolean isActive() {
        return de.calvania.specialpro.utils.Module.POI.isAvailable();
    }

    public static boolean isRunning() {
        return instance != null && instance.enabled;
    }

    public void stop() {
        if (!enabled)
            return;
        enabled = false;
        mapInterface.getMarkLayerHandler().use(8).removeAllItems();
        mapInterface.getMap().updateMap(true);
    }

    public void start() {
        if (enabled)
            return;
        enabled = true;
        // The database is read only once per instance; later starts reuse the stored markers.
        if (!loaded)
            load();
        mapInterface.getMarkLayerHandler().use(8).addItems(points.values());
        mapInterface.getMap().updateMap(true);
    }

    /**
     * An already known waypoint gets a freshly created symbol on its existing marker. An unknown
     * one gets a new stored marker that is put on layer slot 8 directly.
     */
    public void refresh(final GPXWayPoint poi) {
        final MarkerItem poiMarker = (MarkerItem) points.get(poi);
        if (poiMarker != null) {
            loadSymbol(poiMarker, poi);
        } else {
            final MarkerItem marker = loadMarker(poi);
            mapInterface.getMarkLayerHandler().use(8).addItem(marker);
        }
        mapInterface.getMap().updateMap(true);
    }

    private void load() {
        // load() fills only the map; start() puts all values on the layer afterwards.
        loaded = true;
        for (final GPXWayPoint poi : VTMLocalDataSource.getInstance().loadAllPois()) {
            loadMarker(poi);
        }
    }

    private MarkerItem loadMarker(final GPXWayPoint poi) {
        // The waypoint serves as both uid and position of the marker.
        final MarkerItem marker = new MarkerItem(poi, "", "", poi);
        loadSymbol(marker, poi);
        points.put(poi, marker);
        return marker;
    }

    private void loadSymbol(MarkerItem marker, GPXWayPoint poi) {
        // Creates a new symbol on each call from the waypoint's own icon resource at the instance
        // scale.
        marker.setMarker(GraphicTools.createSymbol(mapInterface.getActivity(),
                poi.getIconResource(), scale));
    }

    public static boolean isLoaded() {
        return instance != null;
    }

    /**
     * Returns the shared instance, replacing it when the MapInterface differs. The new instance is
     * started only if the old one was enabled, and it reads the database again.
     */
    public static PoiModule from(final MapInterface mi) {

        if (instance == null) {
            instance = new PoiModule(mi);
        } else if (instance.mapInterface != mi) {
            final boolean enabled = instance.enabled;
            unload();
            instance = new PoiModule(mi);
            if (enabled)
                instance.start();
        }
        return instance;
    }

    public void add(final GPXWayPoint poi) {
        final MarkerItem marker = loadMarker(poi);
        // The marker is stored in every case, so a later start() shows it even if the module is
        // stopped now.
        if (!enabled)
            return;
        mapInterface.getMarkLayerHandler().use(8).addItem(marker);
        mapInterface.getMap().updateMap(true);
    }

    @Override
    public boolean onDeletePoi(GPXWayPoint poi) {
        VTMLocalDataSource db = VTMLocalDataSource.getInstance();
        try {
            // Only a positive count of deleted rows removes the marker from the map and the layer.
            if (db.deletePoi(poi.getId()) > 0) {
                Toast.makeText(mapInterface.getContext(), R.string.lbl_poi_deleted, Toast.LENGTH_LONG).show();
                MarkerInterface marker = points.remove(poi);
                mapInterface.getMarkLayerHandler().use(8).removeItem(marker);
                mapInterface.getMap().updateMap(true);
            } else {
                Toast.makeText(mapInterface.getContext(), R.string.lbl_cannot_delete_poi, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mapInterface.getContext(), R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Takes the markers off the layer and drops the instance; nothing else is released.
     */
    public static void unload() {
        if (instance == null)
            return;
        instance.stop();
        instance = null;
    }
}
