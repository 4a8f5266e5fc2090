package de.calvania.specialpro.layers_vtm;

import org.oscim.core.GeoPoint;
import org.oscim.layers.LocationLayer;
import org.oscim.map.Map;

/**
 * Layer that will be used for the circle in VTM around {@link Boat} which displays the accuracy
 * of the current position
 */
public class AccuracyBoatLayer extends LocationLayer {
    public AccuracyBoatLayer(Map map, Boat boat) {
        super(map);
        // The renderer takes the rotation of the accuracy circle from the boat through this
        // callback.
        locationRenderer.setCallback(boat);
    }

    /**
     * Sets position of this {@link LocationLayer} by converting coordinates from
     * {@link GeoPoint} to degrees
     *
     * @param position {@link GeoPoint} position to set
     */
    public void setPosition(GeoPoint position, float accuracy) {
        // Passes latitude and longitude in degrees; accuracy is passed through unchanged.
        super.setPosition(position.getLatitude(), position.getLongitude(), accuracy);
    }
}
