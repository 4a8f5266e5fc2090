/*
 * Marker interface for gas-station wrappers; adds nothing to GasStationMark.
 */
package de.calvania.specialpro.models.features;

public interface GasStation extends GasStationMark {

}
