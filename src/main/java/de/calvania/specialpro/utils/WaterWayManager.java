/*
 * Answers two location queries against the local map data: the feature of the way whose way point
 * lies nearest the position, and the nearest distance mark. Each query loads candidates with the
 * fixed value 15000 and picks the closest with MathUtils. Both return null when nothing is found
 * or when any exception occurs, which is only printed.
 */
package de.calvania.specialpro.utils;

import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.GeoPoint;
import de.calvania.specialpro.models.routes.WayPoint;

public class WaterWayManager {
    public static Feature getInfo(GeoPoint location) {
        try {
            WayPoint closestPoint = MathUtils.closestPoint(location,
                    VTMLocalDataSource.getInstance().loadWayPoints(location, 15000));

            if (closestPoint != null) {
                // The nearest way point's way id is used as the id of the feature to load.
                return VTMLocalDataSource.getInstance().loadFeatureById(closestPoint.getWayId());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static DistanceMark getWaterWayDistance(GeoPoint location) {
        try {
            DistanceMark closestDistanceMark =
                    MathUtils.closestPositionable(location, VTMLocalDataSource.getInstance().loadDistanceMarks(location, 15000.0));

            // Closes the LocalDataSource singleton after the distance query and before returning;
            // an exception skips this close.
            LocalDataSource.getInstance().close();

            return closestDistanceMark;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
