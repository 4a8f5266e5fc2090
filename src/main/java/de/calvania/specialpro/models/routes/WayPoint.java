/*
 * Adds the id of a way to a map point.
 */
package de.calvania.specialpro.models.routes;

import de.calvania.specialpro.models.map.MapPoint;

public interface WayPoint extends MapPoint {
    long getWayId();
}
