package de.calvania.specialpro.models.features;

/**
 * Interface for generalized waterways.
 */
public interface Waterway extends FeatureObject, Reference {

    String getDisplayName();

    /**
     * Maximum speed on this waterway, as a whole number.
     */
    int getMaxSpeed();
}
