/*
 * Compact bridge snapshot that keeps only the node, height, position and movability of a mappable
 * feature and drops its properties.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointLightWeight;

import java.util.Locale;

public final class BridgeMarkImpl implements BridgeMark {

    private final String node;
    private final float height;
    private final MapPoint position;
    private final boolean movable;

    /**
     * Needs a feature whose getPosition works; FeatureMap throws from getPosition, so it cannot be
     * passed here.
     */
    public BridgeMarkImpl(MappableFeature feature) {
        node = feature.getNode();
        height = FeatureUtils.getBridgeHeight(feature);
        // The feature's position is wrapped in a new lightweight point instead of being kept as
        // the feature's own object.
        position = new MapPointLightWeight(feature.getPosition());
        movable = FeatureUtils.isBridgeMovable(feature);
    }

    @Override
    public String getHeightWithUnit() {
        return height > 0 ? String.format(Locale.ROOT,  "%.2fm", height) : null;
    }

    @Override
    public boolean isMovable() {
        return movable;
    }

    @Override
    public MapPoint getPosition() {
        return position;
    }

    @Override
    public FeatureType getType() {
        // Always BRIDGE, whatever type the source feature had.
        return FeatureType.BRIDGE;
    }

    @Override
    public String getNode() {
        return node;
    }

    @Override
    public String toString() {
        return String.format("Bridge{id=%s, height=%s, position=%s, movable=%s}",
                getNode(), getHeightWithUnit(), getPosition(), isMovable());
    }
}
