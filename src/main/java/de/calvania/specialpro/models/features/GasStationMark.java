/*
 * Joins the feature-object and reference contracts for gas stations, with no members of its own.
 */
package de.calvania.specialpro.models.features;

public interface GasStationMark extends FeatureObject, Reference {
}
