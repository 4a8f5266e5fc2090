/*
 * Route point linked to an object id and an optional reference point, with a distance label.
 */
package de.calvania.specialpro.models.routes;

import de.calvania.specialpro.models.map.InfoPoint;
import de.calvania.specialpro.models.map.MapPoint;

public class InfoLinePoint extends VTMLinePoint implements DistanceLabeledPoint, InfoPoint {
    /**
     * Reference point on the line; it may be null, as when points are built from database rows.
     */
    private final VTMLinePoint ref;
    private final String objectId;
    private double distance;

    /**
     * Only this constructor lets the caller choose the point type; the other two always use
     * ROUTE_INFO_POINT.
     */
    public InfoLinePoint(MapPoint mapPoint, String objectId, double distance, VTMLinePoint ref, PointType type) {
        super(mapPoint, type);
        this.objectId = objectId;
        this.distance = distance;
        this.ref = ref;
    }

    public InfoLinePoint(double lat, double lon, String objectId, double distance, VTMLinePoint ref) {
        super(lat, lon, PointType.ROUTE_INFO_POINT);
        this.objectId = objectId;
        this.distance = distance;
        this.ref = ref;
    }

    public InfoLinePoint(MapPoint mapPoint, String objectId, double distance, VTMLinePoint ref) {
        super(mapPoint, PointType.ROUTE_INFO_POINT);
        this.objectId = objectId;
        this.distance = distance;
        this.ref = ref;
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    /**
     * Checks only for null, so an empty id still counts as valid.
     */
    public boolean objectIdIsValid() {
        return objectId != null;
    }

    public VTMLinePoint getReference() {
        return ref;
    }

    /**
     * Returns the object id, which may be null.
     */
    @Override
    public String getNode() {
        return objectId;
    }
}
