/*
 * Gives a feature the GasStation type; FeatureUtils.wrapFeature creates it for GAS_STATION
 * features, and it adds only toString.
 */
package de.calvania.specialpro.models.features;

final class GasStationFeature extends FeatureImpl implements GasStation {

    GasStationFeature(Feature feature) {
        super(feature);
    }

    @Override
    public String toString() {
        return String.format("GasStation{id=%s, type=%s, position=%s, properties=%s}", getNode(), getType(), getPosition(),
                getProperties());
    }
}
