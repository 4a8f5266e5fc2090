/*
 * Holds the map position that layer data was loaded for: a bounding box and zoom level copied from
 * a MapInfo, plus the last device location. The box is one owned instance, so set copies values
 * into it rather than replacing it.
 */
package de.calvania.specialpro.mapsim.core;

import android.location.Location;

import de.calvania.specialpro.mapsim.map.BoundingBox;
import de.calvania.specialpro.mapsim.map.MapInfo;
import de.calvania.specialpro.mapsim.map.MapPosition;

final class DataPosition implements MapPosition {
	private int zoomLevel;
	private final BoundingBox boundingBox = new BoundingBox();
	private Location location;
	
	public void set(MapInfo info) {
		this.boundingBox.set(info.getBoundingBox());
		this.zoomLevel = info.getZoomLevel();
	}
	
	public void set(Location location) {
		this.location = location;
	}
	
	@Override
	public int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Resets the location and all four box coordinates to zero; zoomLevel keeps its value.
	 */
	void clear() {
		this.location = null;
		this.boundingBox.xmin = 0;
		this.boundingBox.xmax = 0;
		this.boundingBox.ymin = 0;
		this.boundingBox.ymax = 0;
	}
	
	@Override
	public Location getLocation() {
		return location;
	}
	
	@Override
	public String toString() {
		return String.format("Position{bbox=%s, loc=%s, z=%s}", boundingBox, location, zoomLevel);
	}
}
