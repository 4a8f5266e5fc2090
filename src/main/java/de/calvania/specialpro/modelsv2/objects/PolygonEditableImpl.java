/*
 * Collects points in insertion order in a linked list, keeping duplicates; getPoints returns that
 * live list, so changes made through it alter the polygon.
 */
package de.calvania.specialpro.modelsv2.objects;

import java.util.LinkedList;
import java.util.List;

public final class PolygonEditableImpl implements PolygonEditable {

    private final LinkedList<GeoPoint> points = new LinkedList<>();

    @Override
    public void addPoint(GeoPoint toAdd) {
        this.points.add(toAdd);
    }

    @Override
    public List<? extends GeoPoint> getPoints() {
        return this.points;
    }

    @Override
    public String toString() {
        return String.format("Polygon{size=%s}", this.points.size());
    }
}
