/*
 * Callback that receives the map adapter once its background load has succeeded, so layers can be
 * added.
 */
package de.calvania.specialpro.mapsim.core;

import android.view.View;

import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;

public interface LoadCallback {
	public void onLoadLayers(MapAdapter<? extends View, ? extends MapIcon, ? extends MapPath> adapter);
}
