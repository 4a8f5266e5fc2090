/*
 * Holds an unchangeable record of a track handler's last point, final point and committed
 * distance, which undo replays into a Listener.
 */
package de.calvania.specialpro.layer.autoroute;

import de.calvania.specialpro.models.routes.LinePoint;

public class History {

	private final LinePoint lastPoint, finalPoint;
	private final double distance;

	public History(LinePoint lastPoint, LinePoint finalPoint, double distance) {
		this.lastPoint = lastPoint;
		this.finalPoint = finalPoint;
		this.distance = distance;
	}

	public void undo(Listener listener) {
		listener.undo(lastPoint, finalPoint, distance);
	}

	public interface Listener {
		void undo(LinePoint lastPoint, LinePoint finalPoint, double distance);
	}
}
