/*
 * Positioned, typed mappable feature that can also give a display name.
 */
package de.calvania.specialpro.models.features;

public interface Feature extends FeatureObject, MappableFeature {

    String getDisplayName();
}
