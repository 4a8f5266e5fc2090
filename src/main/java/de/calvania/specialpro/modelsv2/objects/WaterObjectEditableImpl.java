/*
 * Holds a water object's code, type set, properties and polygons in mutable fields that every
 * getter returns directly, so callers change the object through those collections; types can only
 * be added that way here.
 */
package de.calvania.specialpro.modelsv2.objects;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WaterObjectEditableImpl implements WaterObjectEditable  {

    private String code;
    private final Set<ObjectType> types = new HashSet<>();
    /**
     * Keeps properties in insertion order; an existing name is overwritten in place.
     */
    private final Map<String,String> properties = new LinkedHashMap<>();
    private final LinkedList<Polygon> polygons = new LinkedList<>();

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public GeoPoint getPosition() {
        // always first point
        return this.polygons.getFirst().getPoints().get(0);
    }

    @Override
    public Set<ObjectType> getTypes() {
        return this.types;
    }

    @Override
    public boolean matchesType(ObjectType other) {
        return this.types.contains(other);
    }

    @Override
    public Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public List<? extends Polygon> getPolygons() {
        return this.polygons;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void addProperty(String name, String value) {
        this.properties.put(name, value);
    }

    @Override
    public void addPolygons(Collection<? extends Polygon> polygons) {
        // Appends after any polygons already held.
        this.polygons.addAll(polygons);
    }

    @Override
    public void clear() {
        // Code and types survive a clear; only properties and polygons are emptied.
        this.properties.clear();
        this.polygons.clear();
    }

    @Override
    public String toString() {
        return String.format("WaterObject{code=%s, types=%s, properties=%s, polygons=%s}", this.code, this.types.size(), this.properties.size(), this.polygons.size());
    }
}
