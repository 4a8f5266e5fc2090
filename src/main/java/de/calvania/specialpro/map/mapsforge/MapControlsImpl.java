/*
 * Implements the generic map controls on a mapsforge view. Zoom limits, zoom level, centre and
 * heading are written to the view's zoom controls, its position model and the rotate view. Zoom
 * and rotation calls are gated by flags that start enabled. The move and tilt setters do nothing,
 * getMoveEnabled always returns true and getTiltEnabled always returns false.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.mapsim.map.MapControls;
import de.calvania.specialpro.models.map.MapPoint;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.rotation.RotateView;

final class MapControlsImpl
    implements MapControls
{
    private final org.mapsforge.map.android.view.MapView map;
    private final RotateView rotateView;
    /**
     * This flag is checked only by setZoomLevel and changeZoomLevel, so the min and max setters
     * apply whatever its value.
     */
    private boolean zoomEnabled = true;
    private boolean rotationEnabled = true;

    MapControlsImpl(org.mapsforge.map.android.view.MapView map, RotateView rotateView)
    {
        this.map = map;
        this.rotateView = rotateView;
    }

    @Override
    public void setMinZoomLevel(int zoomLevel)
    {
        MapZoomControls zoomControls = map.getMapZoomControls();
        // The limit goes to both the on-screen zoom controls and the position model. The byte cast
        // wraps values above 127.
        zoomControls.setZoomLevelMin((byte)zoomLevel);
        map.getModel().mapViewPosition.setZoomLevelMin((byte)zoomLevel);
    }

    @Override
    public void setMaxZoomLevel(int zoomLevel)
    {
        MapZoomControls zoomControls = map.getMapZoomControls();
        zoomControls.setZoomLevelMax((byte)zoomLevel);
        map.getModel().mapViewPosition.setZoomLevelMax((byte)zoomLevel);
    }

    @Override
    public void setZoomEnabled(boolean zoomEnabled)
    {
        this.zoomEnabled = zoomEnabled;
    }

    @Override
    public boolean getZoomEnabled()
    {
        return zoomEnabled;
    }

    @Override
    public void setZoomLevel(int zoomLevel)
    {
        if (zoomEnabled)
            map.getModel().mapViewPosition.setZoomLevel((byte)zoomLevel, false);
    }

    @Override
    public void changeZoomLevel(int zoomLevelDiff)
    {
        if (zoomEnabled)
        {
            // The difference is added to the current level, so level 15 with a diff of -2 requests
            // 13. The byte cast wraps sums outside -128..127 instead of clamping them.
            zoomLevelDiff += map.getModel().mapViewPosition.getZoomLevel();
            map.getModel().mapViewPosition.setZoomLevel((byte)zoomLevelDiff, true);
        }
    }

    @Override
    public void changePosition(MapPoint mapPosition)
    {
        LatLong position = new LatLong(mapPosition.getLatitude(), mapPosition.getLongitude());
        // The current zoom level is kept, so only the centre moves, and the move is not animated.
        byte zoomLevel = map.getModel().mapViewPosition.getZoomLevel();
        MapPosition position1 = new MapPosition(position, zoomLevel);
        map.getModel().mapViewPosition.setMapPosition(position1, false);
    }

    @Override
    public void changePosition(MapPoint mapPosition, boolean animate)
    {
        LatLong position = new LatLong(mapPosition.getLatitude(), mapPosition.getLongitude());
        byte zoomLevel = map.getModel().mapViewPosition.getZoomLevel();
        MapPosition position1 = new MapPosition(position, zoomLevel);
        map.getModel().mapViewPosition.setMapPosition(position1, animate);
    }

    @Override
    public void setMoveEnabled(boolean moveEnabled)
    {
        return;
    }

    @Override
    public boolean getMoveEnabled()
    {
        return true;
    }

    @Override
    public void setRotationEnabled(boolean rotationEnabled)
    {
        this.rotationEnabled = rotationEnabled;
    }

    @Override
    public boolean getRotationEnabled()
    {
        return rotationEnabled;
    }

    @Override
    public void setRotation(float angle)
    {
        // When rotation is disabled the call is simply dropped, and the heading stays where it
        // was.
        if (rotationEnabled)
            rotateView.setHeading(angle);
    }

    @Override
    public void setTilt(float angle)
    {
        return;
    }

    @Override
    public boolean getTiltEnabled()
    {
        return false;
    }

    @Override
    public void setTiltEnabled(boolean tiltEnabled)
    {
        return;
    }
}
