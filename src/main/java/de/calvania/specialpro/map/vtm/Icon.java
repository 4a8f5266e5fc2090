/*
 * Joins the app's map icon type with VTM's marker item interface.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.symbols.MapIcon;

import org.oscim.layers.marker.MarkerInterface;

interface Icon extends MapIcon, MarkerInterface {
}
