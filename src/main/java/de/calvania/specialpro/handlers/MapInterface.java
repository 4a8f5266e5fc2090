/*
 * Accessors through which map-related code reaches the map, its overlay layer, the adapters, the
 * boat, the mark layer handler, the controls and the hosting activity and context.
 */
package de.calvania.specialpro.handlers;

import android.app.Activity;
import android.content.Context;

import de.calvania.specialpro.adapters.NearObjectsAdapter;
import de.calvania.specialpro.adapters.RoutesAdapter;
import de.calvania.specialpro.layers_vtm.Boat;

import org.oscim.layers.vector.VectorLayer;
import org.oscim.map.Map;

public interface MapInterface {

    Map getMap();

    Boat getBoat();

    RoutesAdapter getRoutesAdapter();

    NearObjectsAdapter getNearObjectsAdapter();

    Context getContext();

    MarkLayerHandler getMarkLayerHandler();

    Activity getActivity();

    Controls getControls();

    VectorLayer getOverlayLayer();

}
