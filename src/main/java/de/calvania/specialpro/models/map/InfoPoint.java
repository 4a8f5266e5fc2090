package de.calvania.specialpro.models.map;

import de.calvania.specialpro.models.features.Reference;

/**
 * A map point that refers to a feature node.
 */
public interface InfoPoint extends MapPoint, Reference {

}
