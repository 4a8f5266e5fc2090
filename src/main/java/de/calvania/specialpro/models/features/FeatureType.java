/*
 * Feature categories, each with a one-letter storage code, a property test that decides whether a
 * feature belongs to it, and the property keys that hold its name. Codes map back to constants
 * through a lookup table that is filled once when the enum loads.
 */
package de.calvania.specialpro.models.features;

import java.util.HashMap;

public enum FeatureType {
    LOCK("lock_name", "name", "seamark:name") {
        @Override
        public String getCode() {
            return "L";
        }

        @Override
        public boolean matches(MappableFeature feature) {
            // Matches if either waterway or obstacle equals lock, e.g. {obstacle=lock}.
            return "lock".equals(feature.getProperty("waterway")) ||  "lock".equals(feature.getProperty("obstacle"));
        }
    },
    BRIDGE("seamark:name", "obstacle_name", "name") {
        @Override
        public String getCode() {
            return "B";
        }

        @Override
        public boolean matches(MappableFeature feature) {
            return "bridge".equals(feature.getProperty("seamark:type"));
        }
    },
    DISTANCE_MARK("name", "seamark:name") {
        @Override
        public String getCode() {
            return "D";
        }

        @Override
        public boolean matches(MappableFeature feature) {
            return "distance_mark".equals(feature.getProperty("seamark:type"));
        }
    },
    HARBOUR("name", "seamark:name", "seamark:berth:name") {
        @Override
        public String getCode() {
            return "H";
        }

        @Override
        public boolean matches(MappableFeature feature) {
            return "harbour".equals(feature.getProperty("seamark:type")) ||
                    "marina".equals(feature.getProperty("seamark:harbour:category")) ||
                    "yes".equals(feature.getProperty("harbour"));

        }
    },
    GAS_STATION("name", "seamark:name", "seamark:berth:name","description") {
        @Override
        public String getCode() {
            return "G";
        }

        @Override
        public boolean matches(MappableFeature feature) {
            // Matches a fuel waterway, a fuel amenity, or any non-null fuel value, whatever that
            // value says.
            return "fuel".equals(feature.getProperty("waterway")) ||
                    feature.getProperty("fuel") != null ||
                    "fuel".equals(feature.getProperty("amenity"));
        }
    },
    WATERWAY("name", "seamark:name","official_name") {
        @Override
        public String getCode() {
            return "W";
        }

        @Override
        public boolean matches(MappableFeature feature) {
            // Requires both a waterway match and a non-null result from FeatureUtils.getValue over
            // this constant's name keys.
            return FeatureUtils.matchesWaterway(feature)
                    && FeatureUtils.getValue(feature, getNameKeys()) != null;
        }
    };

    private static final HashMap<String, FeatureType> codeMap = new HashMap<>();

    static {
        // Filled after all constants exist; a duplicated code would leave only the later constant
        // reachable.
        for (FeatureType type : FeatureType.values())
            codeMap.put(type.getCode(), type);
    }

    /**
     * Returns null for a code that has no constant, including null.
     */
    public static FeatureType fromCode(String code) {
        return codeMap.get(code);
    }

    private final String[] nameKeys;

    FeatureType(String ... nameKeys) {
        this.nameKeys = nameKeys;
    }
    /**
     * Returns the internal array, so changes made by callers would alter this constant's keys.
     */
    public String[] getNameKeys() {
        return nameKeys;
    }
    public abstract String getCode();
    public abstract boolean matches(MappableFeature feature);
}
