/*
 * Extends the zoom level and bounding box from MapInfo with a Location.
 */
package de.calvania.specialpro.mapsim.map;

import android.location.Location;

public interface MapPosition extends MapInfo {

	Location getLocation();
	
}
