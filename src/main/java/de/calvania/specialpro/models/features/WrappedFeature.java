/*
 * Feature built directly from a position, a JSON property object and a type. Properties are copied
 * once, as strings, into an insertion-ordered map at construction. The country code is resolved
 * from the position on first request and then cached. Node id and display name are derived by
 * FeatureUtils from this object on every call.
 */
package de.calvania.specialpro.models.features;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.map.MapPoint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Light wrapper for a feature built from a position, JSON properties and a type.
 */
class WrappedFeature implements Feature {

    private final MapPoint position;
    /**
     * LinkedHashMap keeps the JSON key order, so getProperties and toString list keys as they
     * appeared in the input.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final FeatureType type;
    private String countryCode;

    WrappedFeature(MapPoint position, JsonObject properties, FeatureType type) {
        this.position = position;
        for (Map.Entry<String, JsonElement> json : properties.entrySet()) {
            // getAsString throws for JSON objects and JSON nulls, so every property value must be
            // a primitive or a one-element array, or construction fails.
            this.properties.put(json.getKey(), json.getValue().getAsString());
        }
        this.type = type;
    }

    @Override
    public final String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public final Map<String, String> getProperties() {
        // Returns the live map, so changes a caller makes alter this feature's properties.
        return properties;
    }

    @Override
    public final String getCountryCode() {
        // If the lookup yields a null country code, the null check stays true and the search
        // repeats on every call.
        if (countryCode == null) {
            // looked up lazily on first access
            countryCode = VTMLocalDataSource.getInstance().searchCountry(position).getCountryCode();
        }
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
        return FeatureUtils.getNode(this);
    }

    @Override
    public String toString() {
        return String.format("Feature{id=%s, type=%s, position=%s, properties=%s}",
                getNode(), type, position, properties);
    }
}
