/*
 * Map coordinate that keeps a link to its PegelEvent, so code holding only the GeoPoint can reach
 * the station.
 */
package de.calvania.specialpro.models.pegel;

import org.oscim.core.GeoPoint;

public class PegelPoint extends GeoPoint {
    private final PegelEvent pegelEvent;

    public PegelPoint(double latitude, double longitude, PegelEvent pegelEvent) {
        super(latitude, longitude);
        this.pegelEvent = pegelEvent;
    }

    public PegelEvent getPegelEvent() {
        return pegelEvent;
    }


}
