/*
 * Exposes the map's zoom level and visible bounds through MapInfo. The zoom comes from a stored
 * MapPosition, captured at construction and replaced through setMapPosition. The bounding box is
 * read live from the view on each call.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.mapsim.map.BoundingBox;
import de.calvania.specialpro.mapsim.map.MapInfo;

final class PositionWrapper
        implements MapInfo
{
    private final org.mapsforge.map.android.view.MapView mapView;
    private org.mapsforge.core.model.MapPosition mapPosition;

    PositionWrapper(org.mapsforge.map.android.view.MapView mapView)
    {
        this.mapView = mapView;
        this.mapPosition = mapView.getModel().mapViewPosition.getMapPosition();
    }

    void setMapPosition(org.mapsforge.core.model.MapPosition mapPosition)
    {
        this.mapPosition = mapPosition;
    }

    @Override
    public int getZoomLevel()
    {
        return this.mapPosition.zoomLevel;
    }

    @Override
    public BoundingBox getBoundingBox()
    {
        org.mapsforge.core.model.BoundingBox b = mapView.getBoundingBox();
        // The arguments are put in longitude-first order: minimum longitude, minimum latitude,
        // maximum longitude, maximum latitude.
        return BoundingBox.createSafe(b.minLongitude, b.minLatitude, b.maxLongitude, b.maxLatitude);
    }
}
