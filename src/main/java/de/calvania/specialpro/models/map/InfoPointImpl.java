/*
 * VTM GeoPoint that also carries a feature node id, so one object serves as both a map point and a
 * Reference. The id is taken from a feature or passed in directly, and never changes.
 */
package de.calvania.specialpro.models.map;

import de.calvania.specialpro.models.features.Feature;

/**
 * A map point that refers to a feature node.
 */
public class InfoPointImpl extends org.oscim.core.GeoPoint implements InfoPoint {

    private final String node;

    public InfoPointImpl(Feature feature) {
        super(feature.getPosition().getLatitude(), feature.getPosition().getLongitude());
        this.node = feature.getNode();
    }

    public InfoPointImpl(MapPoint position, String node) {
        super(position.getLatitude(), position.getLongitude());
        this.node = node;
    }

    @Override
    public String getNode() {
        return node;
    }
}
