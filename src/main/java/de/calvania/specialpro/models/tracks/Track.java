/*
 * Extends a route with a track type and replaceable points.
 */
package de.calvania.specialpro.models.tracks;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.Collection;

public interface Track extends Route {

    TrackType getType();

    void setPoints(Collection<? extends MapPoint> points);
}
