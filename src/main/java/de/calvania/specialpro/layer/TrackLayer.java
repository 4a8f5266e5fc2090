/*
 * Draws a route track on the map and handles taps on it. The paint is shared between draw and the
 * synchronized getter and setter, so a swap never lands mid-draw. On a tap, a hit waypoint opens
 * its info dialog; otherwise the result is whether the track itself was hit.
 */
package de.calvania.specialpro.layer;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.dialogs.PoiInfoDialog;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.models.routes.Track;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;

public class TrackLayer extends Layer {
    /**
     * When true, draw shifts the paint's bitmap shader by the current top-left point before
     * stroking.
     */
    private final boolean keepAligned;
    private Paint paintStroke;
    private Track track;

    public TrackLayer(Paint paintStroke, Track track) {
        this(paintStroke, false, track);
    }

    public TrackLayer(Paint paintStroke, boolean keepAligned, Track track) {
        this.keepAligned = keepAligned;
        this.paintStroke = paintStroke;
        this.track = track;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (this.keepAligned) {
            this.paintStroke.setBitmapShaderShift(topLeftPoint);
        }
        // The path is drawn before the points, so the points are painted over the line.
        track.drawPath(canvas, topLeftPoint, this.paintStroke);
        track.drawPoints(canvas, topLeftPoint);
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        LinePoint tapLinePoint = new LinePoint(tapLatLong);

        // Checks whether the track itself has been tapped
        boolean selected = track.onTap(tapLinePoint, false, 0);

        // We also compare the tapped position with each way point of the track and show the info of the closest one
        // that lies within its bitmap radius

        double closestDistance = Double.MAX_VALUE;
        GPXWayPoint selected_wayPoint = null;

        try {
            for (GPXWayPoint wayPoint : track.getWayPoints()) {
                // A waypoint counts only if this value is below its bitmapRadius2 and strictly
                // below the best so far, so on a tie the earlier waypoint wins.
                double distance = tapLinePoint.pixels2To(wayPoint);

                if ((distance < wayPoint.bitmapRadius2) && distance < closestDistance) {
                    selected_wayPoint = wayPoint;
                    closestDistance = distance;
                }
            }

            // A waypoint hit wins over the track hit found above and consumes the event.
            if (selected_wayPoint != null) {
                PoiInfoDialog poiInfoDialog = new PoiInfoDialog(MapActivity.thisActivity, selected_wayPoint);
                poiInfoDialog.show();

                return true;
            }
        } catch (Exception ex) {
            // On failure the exception is logged and the method falls back to the track result.
            ex.printStackTrace();
        }

        // When neither the track nor a waypoint was hit, the decision passes to the base layer.
        return selected || super.onTap(tapLatLong, layerXY, tapXY);
    }

    public synchronized Paint getPaintStroke() {
        return this.paintStroke;
    }

    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
    }

    public int getTrackId()
    {
        return track.getId();
    }
}
