/*
 * Obstacle contract: a feature with a node reference, a name, a per-boat blocking check and export
 * as a GPX waypoint.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.layers_vtm.Boat;

public interface ObstacleReference extends FeatureObject, Reference {

    @Override
    String getNode();

    String getName();

    boolean blocksBoat(Boat.BoatInfo boat);

    GPXWayPoint toGPX();
}
