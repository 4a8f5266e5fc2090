/*
 * Pairs a VTM map coordinate with the notice it came from. Code that holds only the point can then
 * reach the whole event through getElwisEvent.
 */
package de.calvania.specialpro.models.elwis;

import org.oscim.core.GeoPoint;

public class ElwisPoint extends GeoPoint {

    private final ElwisEvent elwisEvent;

    public ElwisPoint(double latitude, double longitude, ElwisEvent elwisEvent) {
        super(latitude, longitude);
        this.elwisEvent = elwisEvent;
    }

    public ElwisEvent getElwisEvent() {
        return this.elwisEvent;
    }
}
