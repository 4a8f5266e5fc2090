/*
 * Positioned feature object that carries a whole-kilometre value for a distance mark.
 */
package de.calvania.specialpro.models.features;

public interface DistanceMark extends FeatureObject {
    int getKilometerValue();
}
