/*
 * Keeps the boat's last fix, its map position and a heading in degrees, taken from the fix when it
 * carries one or else computed from the previous fix.
 */
package de.calvania.specialpro.map.layers.boat;

import android.location.Location;

import de.calvania.specialpro.models.features.Positionable;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

/**
 * This class defines the boat marker position.
 */
public final class BoatMark implements Positionable {
    private volatile float bearing;

    private Location location;
    private volatile MapPoint position;

    @Override
    public MapPoint getPosition() {
        return position;
    }

    void updateLocation(Location location) {
        if (location.hasBearing()) {
            bearing = location.getBearing();
        } else if (this.location != null) {
            // With no bearing on the fix and no earlier fix, the old heading is kept.
            bearing = this.location.bearingTo(location);
        }

        this.location = location;
        position = new MapPointImpl(location);
    }

    int getRoundBearing() {
        return (int) bearing;
    }

    Integer getMarkBearing() {
        // The cast truncates toward zero before snapping to 5-degree steps, so 47.9 becomes 47 and
        // then 45.
        return (getRoundBearing() / 5) * 5;
    }
}
