/*
 * Marks this package's path type under the generic MapPath contract and adds no members.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.mapsim.symbols.MapPath;

interface Path
        extends MapPath
{
}
