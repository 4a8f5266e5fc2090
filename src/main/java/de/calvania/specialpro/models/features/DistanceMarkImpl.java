/*
 * Builds a distance mark from coordinates and serialized properties, parsing the kilometre text
 * into an int in which -1 marks an unusable value.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointLightWeight;

public final class DistanceMarkImpl implements DistanceMark {

    /**
     * Any failure, including null or non-integer text, yields -1: "12" gives 12, while "12.5" or
     * null gives -1.
     */
    private static int parseInteger(String s) {
        int result = -1;
        try {
            result = Integer.valueOf(s);
        } catch (Throwable e) {
            // IGNORE
        }
        return result;
    }

    private final MapPoint position;
    private final int value;

    public DistanceMarkImpl(double lat, double lon, String properties) {
        // The FeatureMap also reads the selected country from Settings, so the settings must be
        // available at this point.
        FeatureMap map = new FeatureMap(properties);
        this.position = new MapPointLightWeight(lat, lon);
        this.value = parseInteger(FeatureUtils.getDistanceMarkDistanceKM(map));
    }

    public final boolean isValid() {
        return value >= 0;
    }

    @Override
    public int getKilometerValue() {
        return value;
    }

    @Override
    public MapPoint getPosition() {
        return position;
    }

    @Override
    public FeatureType getType() {
        return FeatureType.DISTANCE_MARK;
    }

    @Override
    public String toString() {
        return String.format("DistanceMark{km=%s, position=%s}", getKilometerValue(), getPosition());
    }
}
