/*
 * Minimal bridge contract: a positioned, referenceable object with height text and movability.
 */
package de.calvania.specialpro.models.features;

public interface BridgeMark extends FeatureObject, Reference {
    String getHeightWithUnit();
    boolean isMovable();
}
