/*
 * Represents a graph node: a route check point with an id and the list of ways that meet at it.
 * Graph creates these from the database and resets shortestDistance on them between passes, and
 * Route compares them by reference through isEndOf.
 */
package de.calvania.specialpro.layer.autoroute;

import de.calvania.specialpro.models.routes.LinePoint;

import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeMap;

public class CheckPoint extends LinePoint {
	private int id;
	private LinkedList<Way> wayList;
	/**
	 * Public and written directly; Graph.resetDistances puts it back to Double.MAX_VALUE.
	 */
	public double shortestDistance = Double.MAX_VALUE;

	/* Constructors */
	public CheckPoint(int id, double latitude, double longitude) {
		super(latitude, longitude, PointType.ROUTE_CHECK_POINT, 0);
		this.id = id;
		this.wayList = new LinkedList<>();
	}

	public CheckPoint(CheckPoint point, PointType type) {
		// toDo call id?
		super(point, type);
		// Shares the original's adjacency list, so a way added to either point appears on both.
		this.wayList = point.wayList;
	}

	public CheckPoint(LinePoint point, PointType type) {
		super(point, type);
		this.wayList = new LinkedList<>();
	}

	/* Overrides */
	@Override
	public String toString() {
		return String.format(Locale.US, "(%.6f,%.6f,%d)", this.latitude, this.longitude, this.id);
	}

	public boolean containedOn(TreeMap<Double, Route> routes) {
		// Checks only the route with the lowest key; an empty map makes firstEntry return null and
		// the call throw.
		return routes.firstEntry().getValue().contains(this);
	}

	public boolean isEndOf(Way endWay) {
		// Compares by reference, so a copy made with one of the copying constructors never counts
		// as an end of the original's ways.
		return endWay.getSource() == this || endWay.getTarget() == this;
	}

	/* Methods */
	public void addWay(Way wayToAdd) {
		this.wayList.add(wayToAdd);
	}

	public LinkedList<Way> getAdjacentWays() {
		return this.wayList;
	}

	public int adjacentWaysCount() {
		return this.wayList.size();
	}

	public int getId() {
		return id;
	}
}
