/*
 * A route shape whose drawable is a JTS geometry for VTM vector layers.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.symbols.MapPath;

import org.oscim.layers.vector.geometries.JtsDrawable;

interface Path extends MapPath<JtsDrawable>
{
}
