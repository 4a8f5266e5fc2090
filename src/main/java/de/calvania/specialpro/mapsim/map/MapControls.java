/*
 * Declares the operations a map view offers to callers: moving to a point, zooming with bounds,
 * tilting and rotating, plus switches for each gesture.
 */
package de.calvania.specialpro.mapsim.map;

import de.calvania.specialpro.models.map.MapPoint;

public interface MapControls {

	void changePosition(MapPoint point);
	
	void changePosition(MapPoint point, boolean animate);
	
	void changeZoomLevel(int zoom);
	
	void setMinZoomLevel(int minZoom);
	
	void setMaxZoomLevel(int maxZoom);
	
	void setZoomLevel(int zoomLevel);
	
	void setTilt(float tilt);
	
	void setRotation(float rotation);
	
	void setZoomEnabled(boolean enabled);
	
	void setMoveEnabled(boolean enabled);
	
	void setRotationEnabled(boolean enabled);
	
	void setTiltEnabled(boolean enabled);
	
	/**
	 * These four getters pair with the four gesture switches declared just above.
	 */
	boolean getZoomEnabled();
	
	boolean getMoveEnabled();
	
	boolean getRotationEnabled();
	
	boolean getTiltEnabled();
	
}
