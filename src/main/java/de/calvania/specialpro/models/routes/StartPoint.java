/*
 * Route start point whose constructors both fix the type to ROUTE_START_POINT, one taking raw
 * coordinates and one wrapping an oscim GeoPoint through MapPointImpl.of.
 */
package de.calvania.specialpro.models.routes;

import de.calvania.specialpro.models.map.MapPointImpl;

import org.oscim.core.GeoPoint;

public class StartPoint extends VTMLinePoint {
    public StartPoint(double latitude, double longitude) {
        super(latitude, longitude, PointType.ROUTE_START_POINT);
    }

    public StartPoint(GeoPoint position) {
        super(MapPointImpl.of(position), PointType.ROUTE_START_POINT);
    }
}
