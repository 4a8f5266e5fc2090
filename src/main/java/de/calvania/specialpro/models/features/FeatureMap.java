/*
 * Property-only feature view built from serialized text or from an existing map. It has no
 * position, derives its node from the properties and takes its country from the selected setting.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.preferences.Settings;

import java.util.Map;

final class FeatureMap implements MappableFeature {

    private final Map<String, String> properties;
    private final String countryCode;

    FeatureMap(String serialized) {
        this.properties = FeatureUtils.toMap(serialized);
        this.countryCode = Settings.getInstance().getCountryCodeSelected();
    }

    FeatureMap(Map<String, String> properties) {
        // Keeps the given map itself, so later changes to that map are seen here.
        this.properties = properties;
        this.countryCode = Settings.getInstance().getCountryCodeSelected();
    }

    @Override
    public String getNode() {
        return FeatureUtils.getNode(this);
    }

    @Override
    public MapPoint getPosition() {
        // No position exists here, so callers that need one, such as BridgeMarkImpl, must not
        // receive this type.
        throw new UnsupportedOperationException("FeatureMap");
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
        return countryCode;
    }

    @Override
    public String toString() {
        return String.format("FeatureMap{%s}", properties);
    }
}
