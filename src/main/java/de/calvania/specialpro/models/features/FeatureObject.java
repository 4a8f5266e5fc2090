/*
 * Positionable object that also reports which feature type it is.
 */
package de.calvania.specialpro.models.features;

public interface FeatureObject extends Positionable {

    FeatureType getType();

}
