/*
 * A map symbol type whose value is a VTM marker symbol.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.symbols.MapSymbol;

import org.oscim.layers.marker.MarkerSymbol;

interface Symbol extends MapSymbol<MarkerSymbol>
{
}
