/*
 * Stores polygons in insertion order in a linked list and returns that live list, so appends by
 * the deserializer and edits by callers share one collection.
 */
package de.calvania.specialpro.modelsv2.objects;

import java.util.LinkedList;
import java.util.List;

public final class WaterObjectGeometry implements MultiPolygonEditable {

    private final LinkedList<Polygon> line;

    public WaterObjectGeometry() {
        this.line = new LinkedList<>();
    }

    @Override
    public List<? extends Polygon> getPolygons() {
        return this.line;
    }

    @Override
    public void addPolygon(Polygon toAdd) {
        this.line.add(toAdd);
    }

    @Override
    public String toString() {
        return String.format("MultiPolygon{size=%s}", this.line.size());
    }
}
