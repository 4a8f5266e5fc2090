/*
 * Applies zoom, position, tilt, rotation and gesture settings to a VTM map. Zoom limits and
 * gesture switches go straight to the viewport and the event layer. Position changes copy the
 * current map position into one reused MapPosition, change a single field and write it back,
 * either at once or as a 300 ms animation.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.map.MapControls;
import de.calvania.specialpro.models.map.MapPoint;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;

final class MapControlsImpl implements MapControls {

    private final Map map;
    /**
     * A scratch object reused by every position change; filling it from the map first keeps the
     * fields that are not being changed.
     */
    private final MapPosition mapPosition = new MapPosition();

    MapControlsImpl(Map map) {
        this.map = map;
    }

    @Override
    public void setMinZoomLevel(int level) {
        map.viewport().setMinZoomLevel(level);
    }

    @Override
    public void setMaxZoomLevel(int level) {
        map.viewport().setMaxZoomLevel(level);
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        map.getEventLayer().enableZoom(enabled);
    }

    @Override
    public boolean getZoomEnabled() {
        return map.getEventLayer().zoomEnabled();
    }

    /**
     * Jumps to the level without animation, unlike changeZoomLevel.
     */
    @Override
    public void setZoomLevel(int level) {
        map.getMapPosition(mapPosition);
        mapPosition.setZoomLevel(level);
        map.setMapPosition(mapPosition);
    }

    @Override
    public void changeZoomLevel(int amount) {
        // Zero would give a factor of 1, so the method returns before touching the map.
        if(amount == 0)
            return;

        // Each step doubles or halves the scale: amount 2 gives a factor of 4, amount -1 gives
        // 0.5, and -3 gives 1/8.
        double p = (amount > 0) ? (1 << amount) : 1 / (double)(1 << -amount);
        map.getMapPosition(mapPosition);
        mapPosition.setScale(mapPosition.getScale() * p);
        map.animator().animateTo(300, mapPosition);
    }

    @Override
    public void changePosition(MapPoint p) {
        map.getMapPosition(mapPosition);
        mapPosition.setPosition(p.getLatitude(), p.getLongitude());
        map.setMapPosition(mapPosition);
    }

    @Override
    public void changePosition(MapPoint p, boolean animated) {
        map.getMapPosition(mapPosition);
        mapPosition.setPosition(p.getLatitude(), p.getLongitude());
        // Animates over 300 ms, like the tilt and rotation setters.
        map.animator().animateTo(300, mapPosition);
    }

    @Override
    public void setTiltEnabled(boolean enabled) {
        map.getEventLayer().enableTilt(enabled);
    }

    @Override
    public boolean getTiltEnabled() {
        return map.getEventLayer().tiltEnabled();
    }

    @Override
    public void setTilt(float value) {
        map.getMapPosition(mapPosition);
        mapPosition.setTilt(value);
        map.animator().animateTo(300, mapPosition);
    }

    @Override
    public void setRotationEnabled(boolean enabled) {
        map.getEventLayer().enableRotation(enabled);
    }

    @Override
    public boolean getRotationEnabled() {
        return map.getEventLayer().rotationEnabled();
    }

    @Override
    public void setRotation(float value) {
        map.getMapPosition(mapPosition);
        // Rotation is applied as the map bearing.
        mapPosition.setBearing(value);
        map.animator().animateTo(300, mapPosition);
    }

    @Override
    public void setMoveEnabled(boolean enabled) {
        map.getEventLayer().enableMove(enabled);
    }

    @Override
    public boolean getMoveEnabled() {
        return map.getEventLayer().moveEnabled();
    }
}
