/*
 * Holds an ordered chain of ways with a public running distance. join and distanceToEndOf both add
 * the gap from the last way's end to the next way's beginning, plus that way's own length.
 */
package de.calvania.specialpro.layer.autoroute;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class Route {
	public LinkedList<Way> wayList;
	public double distance;

	public Route() {
		this.wayList = new LinkedList<>();
	}

	public CheckPoint getLastCheckPoint() {
		// The route ends at its last way's target; an empty route throws here.
		return this.wayList.getLast().getTarget();
	}

	public boolean contains(CheckPoint contains) {
		for (Way way : wayList) {
			if (contains.isEndOf(way))
				return true;
		}
		return false;
	}

	public void join(Route nextRoute) {
		Way way = null;
		CheckPoint start = this.wayList.getLast().getTarget();
		Iterator<Way> ways = nextRoute.wayList.iterator();
		// Skip ways of the other route up to the one starting at our last check point
		while(ways.hasNext() && (way = ways.next()).getSource() != start)
			way = null;
		while(way != null) {
			// For example, a total of 10, a gap of 0.2 and a way length of 3 give 13.2. If no way
			// of nextRoute starts at our last target, nothing is added.
			this.distance += this.wayList.getLast().getEnd().distanceTo(way.getBeg()) + way.getDistance();
			this.wayList.add(way);
			way = ways.hasNext() ? ways.next() : null;
		}
		Log.d("AutoRoute", "Found way split with " + distance);
	}

	/**
	 * Uses the same sum as one join step but leaves the route unchanged.
	 */
	public double distanceToEndOf(Way way) {
		return distance + wayList.getLast().getEnd().distanceTo(way.getBeg()) +
				way.getDistance();
	}
}
