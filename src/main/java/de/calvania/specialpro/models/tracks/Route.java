/*
 * Exposes a route as a collection of map points.
 */
package de.calvania.specialpro.models.tracks;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.Collection;

public interface Route {
    Collection<? extends MapPoint> getPoints();
}
