/*
 * Stores a point in degrees together with a way id, which getWayId returns unchanged.
 */
package de.calvania.specialpro.models.routes;

import org.oscim.core.GeoPoint;

public class WayPointImpl extends GeoPoint implements WayPoint {

    private final long waterWayId;

    public WayPointImpl(final double latitude, final double longitude, final long wayId) {
        super(latitude, longitude);
        this.waterWayId = wayId;
    }

    public long getWayId() {
        return this.waterWayId;
    }
}
