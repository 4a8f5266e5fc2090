/*
 * Tap and long-press callbacks for a positionable item, each returning a boolean.
 */
package de.calvania.specialpro.mapsim.symbols;

import de.calvania.specialpro.models.features.Positionable;

public interface TapListener<Item extends Positionable>
{
    boolean onTap( final Item item );

    boolean onLongPress( final Item item );
}
