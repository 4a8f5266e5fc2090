/*
 * Feature whose fields are fixed at construction, built either from a database cursor row or by
 * copying another feature. Most getters are final, which leaves only the display name and toString
 * open to subclasses.
 */
package de.calvania.specialpro.models.features;

import android.database.Cursor;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureImpl implements Feature {

    private final MapPoint position;
    private final String node;
    private final FeatureType type;
    private final String countryCode;
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Column 0 is not read; 1 is the node, 2 the type code, 3 and 4 the coordinates, 5 the
     * serialized properties and 6 the country code. An unknown type code leaves the type null.
     */
    public FeatureImpl(Cursor cursor) {
        this.position = new MapPointImpl(cursor.getDouble(3), cursor.getDouble(4));
        this.node = cursor.getString(1);
        this.type = FeatureType.fromCode(cursor.getString(2));
        this.countryCode = cursor.getString(6);
        FeatureUtils.toMap(cursor.getString(5), properties);
    }

    /**
     * Copies the properties into this object's own map, while the position object is shared with
     * the source.
     */
    FeatureImpl(Feature feature) {
        position = feature.getPosition();
        node = feature.getNode();
        type = feature.getType();
        countryCode = feature.getCountryCode();
        properties.putAll(feature.getProperties());
    }

    @Override
    public final String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public final Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public final String getCountryCode() {
        return countryCode;
    }


    @Override
    public String getDisplayName() {
        return FeatureUtils.getDisplayName(this);
    }


    @Override
    public final FeatureType getType() {
        return type;
    }

    @Override
    public final MapPoint getPosition() {
        return position;
    }

    @Override
    public final String getNode() {
        return node;
    }

    @Override
    public String toString() {
        return String.format("Feature{id=%s, type=%s, position=%s, properties=%s}",
                node, type, position, properties);
    }
}
