/*
 * Gives a map's zoom level and its bounding box.
 */
package de.calvania.specialpro.mapsim.map;

public interface MapInfo {

	int getZoomLevel();
	
	BoundingBox getBoundingBox();
	
}
