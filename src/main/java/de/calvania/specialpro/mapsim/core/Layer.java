/*
 * Something on the map that reports whether it is currently enabled.
 */
package de.calvania.specialpro.mapsim.core;

public interface Layer {
	public abstract boolean isEnabled();
}
