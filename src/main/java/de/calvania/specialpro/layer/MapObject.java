/*
 * Wraps a Positionable item with a map position and a Symbol, so that it can be drawn and
 * hit-tested in pixel space. Positions are projected with MapActivity.mapSize, the size for the
 * current zoom. getTap asks each object's symbol how close a tap lies and keeps the closest.
 */
package de.calvania.specialpro.layer;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.models.features.Positionable;
import de.calvania.specialpro.models.map.MapPoint;

import java.util.LinkedList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

 final class MapObject<T extends Positionable> {
	private final T item;
	private Symbol symbol;
	private LatLong position;

	MapObject(T item) {
		this.item = item;
		MapPoint mapPoint = item.getPosition();
		// The position is copied out of the item once; later moves go through setPosition, not the
		// item.
		this.position = new LatLong(mapPoint.getLatitude(), mapPoint.getLongitude());
	}

	public T getItem() {
		return item;
	}

	public LatLong getPosition() {
		return position;
	}

	public void setPosition(LatLong position) {
		this.position = position;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	void setSymbol(Symbol symbol) {
		this.symbol=symbol;
	}

	void draw(Canvas canvas, Point topLeftPoint) {
		// Absolute world pixels at the current map size, turned into canvas coordinates by
		// subtracting the viewport's top-left corner.
		int x=(int)MercatorProjection.longitudeToPixelX(position.getLongitude(), MapActivity.mapSize);
		int y=(int)MercatorProjection.latitudeToPixelY(position.getLatitude(), MapActivity.mapSize);
		symbol.draw(canvas,(int)(x-topLeftPoint.x),(int)(y-topLeftPoint.y));
	}

	/**
	 * Each symbol's tapped returns a distance, given the best one found so far; the object only
	 * wins if the result is strictly smaller. Any exception, such as an object without a symbol,
	 * ends the search and returns the best object up to that point, or null.
	 */
	static public <T extends Positionable> MapObject<T> getTap(LinkedList<MapObject<T>> objects, LatLong tap) {
		long mapSize=MapActivity.mapSize;
		MapObject<T> min=null;
		try {
			int tapx = (int)MercatorProjection.longitudeToPixelX(tap.longitude, mapSize);
			int tapy = (int)MercatorProjection.latitudeToPixelY(tap.latitude, mapSize);
			int distance = Integer.MAX_VALUE;
			for (MapObject<T> object : objects) {
				LatLong objectGeo = object.getPosition();
				int objectx = (int) MercatorProjection.longitudeToPixelX(objectGeo.getLongitude(), mapSize);
				int objecty = (int) MercatorProjection.latitudeToPixelY(objectGeo.getLatitude(), mapSize);
				int newdistance = object.getSymbol().tapped(tapx, tapy, objectx, objecty, distance);
				if (newdistance < distance) {
					distance = newdistance;
					min = object;
				}
			}
		} catch (Exception ignored) {}
		return min;
	}
}
