package de.calvania.specialpro.layer;

import org.mapsforge.core.graphics.Canvas;

/**
 * Something drawn at a pixel position that can react to taps; the meaning of the int returned by
 * tapped and of its ticker argument is left to each implementation.
 */
public interface Symbol {
	/**
	 * Draw the symbol on a canvas at the specified position.
	 * 
	 * @param bitmap
	 *            Draw on this canvas.
	 * @param cx
	 *            Horizontal position (in pixels).
	 * @param cy
	 *            Vertical position (in pixels).
	 */
	void draw(Canvas bitmap, int cx, int cy);

	/**
	 * Tell the symbol that it was tapped.
	 * 
	 * @param width
	 *            Width of the bitmap where the symbol which is being tapped is
	 *            drawn on.
	 * @param height
	 *            Height of the bitmap where the symbol which is being tapped is
	 *            drawn on.
	 * @param tx
	 *            Horizontal position of the tapped position (in pixels,
	 *            0..width-1).
	 * @param ty
	 *            Vertical position of the tapped position (in pixels,
	 *            0..height-1).
	 */
	int tapped(int width, int height, int tx, int ty, int ticker);
}
