/*
 * Axis-aligned box in degrees whose public bounds callers read and change in place. createSafe
 * builds one from two corners given in any order, expand grows or shrinks it about its centre, and
 * inside tests containment.
 */
package de.calvania.specialpro.mapsim.map;

import java.util.Locale;

/**
 * A mutable box: x is the longitude, y the latitude (degrees); min is never above max when built
 * by createSafe.
 */
public final class BoundingBox {

	public double xmin;
	public double xmax;
	public double ymin;
	public double ymax;

	public BoundingBox() {
	}

	/**
	 * Copies the four bounds, so later changes to other do not affect this box.
	 */
	public BoundingBox(BoundingBox other) {
		set(other);
	}

	/**
	 * Sorts each pair, so corners given in any order (e.g. latitudes swapped by a projection)
	 * give a valid box.
	 */
	public static BoundingBox createSafe(double x1, double y1, double x2, double y2) {
		BoundingBox box = new BoundingBox();
		box.xmin = Math.min(x1, x2);
		box.xmax = Math.max(x1, x2);
		box.ymin = Math.min(y1, y2);
		box.ymax = Math.max(y1, y2);
		return box;
	}

	public void set(BoundingBox other) {
		this.xmin = other.xmin;
		this.xmax = other.xmax;
		this.ymin = other.ymin;
		this.ymax = other.ymax;
	}

	/**
	 * Scales width and height by ratio around the centre: 2 doubles each side length.
	 */
	public void expand(double ratio) {
		// Example: x from 0 to 10 with ratio 2 gives halfWidth 10 around centre 5, so x becomes -5
		// to 15. Ratio 1 leaves the box as is, and ratio 0 shrinks it to its centre point.
		double halfWidth = (xmax - xmin) * ratio / 2;
		double halfHeight = (ymax - ymin) * ratio / 2;
		double centerX = (xmin + xmax) / 2;
		double centerY = (ymin + ymax) / 2;
		xmin = centerX - halfWidth;
		xmax = centerX + halfWidth;
		ymin = centerY - halfHeight;
		ymax = centerY + halfHeight;
	}

	/**
	 * True when this box lies wholly within other (edges may touch).
	 */
	public boolean inside(BoundingBox other) {
		// All four comparisons are inclusive, so a box counts as inside itself.
		return xmin >= other.xmin && xmax <= other.xmax
				&& ymin >= other.ymin && ymax <= other.ymax;
	}

	@Override
	public String toString() {
		// Locale.ROOT keeps '.' as the decimal separator whatever the device locale.
		return String.format(Locale.ROOT, "BoundingBox{x=[%f, %f], y=[%f, %f]}", xmin, xmax, ymin, ymax);
	}
}
