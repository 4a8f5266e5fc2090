/*
 * Records which parts of a layer need invalidating; each invalidate call sets its own flag and the
 * shared invalid flag, and init clears all three.
 */
package de.calvania.specialpro.mapsim.core;

public final class CheckLayerResult {
	volatile boolean invalid;
	volatile boolean invalidateData;
	volatile boolean invalidateIcons;
	
	CheckLayerResult() {
		init();
	}
	
	public void invalidateData() {
		this.invalidateData = true;
		this.invalid = true;
	}
	
	public void invalidateIcons() {
		this.invalidateIcons = true;
		this.invalid = true;
	}
	
	void init() {
		this.invalidateData = false;
		this.invalidateIcons = false;
		this.invalid = false;
	}
}
