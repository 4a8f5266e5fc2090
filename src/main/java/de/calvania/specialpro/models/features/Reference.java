package de.calvania.specialpro.models.features;

/**
 * An object that holds a reference to a feature via its node id.
 */
public interface Reference {

    /**
     * Node id of the referenced feature.
     */
    String getNode();
}
