/*
 * Mutable feature used while parsing: one shared instance is handed out, filled through setters,
 * and its type is computed from the added properties. Each getInstance call reuses the same
 * object, so a feature obtained earlier changes when the next one is built.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.LinkedHashMap;
import java.util.Map;

final class FeatureBuilder implements FeatureEditable {
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static FeatureBuilder instance;

    // Returns a shared builder; its properties are cleared on every reuse.
    static FeatureEditable getInstance() {
        if (instance == null) {
            instance = new FeatureBuilder();
        } else {
            // Properties and geometry are cleared; id, node, type and position keep their
            // earlier values until set again.
            instance.properties.clear();
            instance.geometry = null;
        }
        return instance;
    }

    /**
     * Insertion-ordered, so properties keep the order in which they were added, which toString
     * also shows.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private long id;
    private String node;
    private FeatureType type;
    private MapPoint position;
    private Geometry geometry;

    private FeatureBuilder() {
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getCountryCode() {
        // The country code is not tracked while building, so calling this throws.
        throw new UnsupportedOperationException("FeatureEditable");
    }


    @Override
    public String getDisplayName() {
        return FeatureUtils.getDisplayName(this);
    }



    @Override
    public FeatureType getType() {
        return type;
    }

    @Override
    public MapPoint getPosition() {
        return position;
    }

    @Override
    public void setPosition(MapPoint position) {
        this.position = position;
    }

    @Override
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Geometry getGeometry()
    {
        return geometry;
    }

    @Override
    public FeatureType calculateType() {
        // Must follow the addProperty calls, because the type is derived from the properties
        // present at that moment; the result is stored and returned.
        this.type = FeatureUtils.calculateType(this);
        return type;
    }

    @Override
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getNode() {
        return node;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public String toString() {
        // Prints the node string under the label id; the numeric id is not included.
        return String.format("Feature{id=%s, type=%s, position=%s, properties=%s}",
                node, type, position, properties);
    }
}
