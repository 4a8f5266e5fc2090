/*
 * Draws, clears or redraws a layer's items of one symbol type.
 */
package de.calvania.specialpro.mapsim.core;

import java.util.Collection;

public interface LayerUpdater<Item extends Object> {
	public abstract void draw(Collection<Item> newItems);
	
	public abstract void clear();
	
	public abstract void redraw();
}
