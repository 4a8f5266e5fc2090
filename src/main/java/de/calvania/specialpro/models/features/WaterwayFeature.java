/*
 * Waterway view over a Feature that FeatureImpl holds. Display name and maximum speed are not
 * stored: FeatureUtils recomputes them from this wrapper on every call.
 */
package de.calvania.specialpro.models.features;

/**
 * Light wrapper for waterways.
 */
final class WaterwayFeature extends FeatureImpl implements Waterway {

    WaterwayFeature(Feature feature) {
        super(feature);
    }

    @Override
    public String getDisplayName() {
        return FeatureUtils.getSingleName(this);
    }

    @Override
    public int getMaxSpeed() {
        return FeatureUtils.getWaterWayMaxSpeed(this);
    }

    @Override
    public String toString() {
        // Calls getMaxSpeed, so each toString repeats the speed lookup.
        return String.format("Waterway{id=%s, maxSpeed=%s, position=%s, properties=%s}",
                getNode(), getMaxSpeed(), getPosition(), getProperties());
    }
}
