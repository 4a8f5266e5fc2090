/*
 * Builds mapsforge overlays for drawing tracks. The name-based constructor makes a polyline that
 * grows point by point with addPoint, at stroke width 10. The list-based constructor fills a
 * polyline once from given points, at width 8. The Track constructor builds a dashed TrackLayer
 * and leaves polyline null. Only the name-based constructor sets trackName and coordinateList, so
 * addPoint and getTrackName are meant for painters built that way.
 */
package de.calvania.specialpro.test;

import android.location.Location;

import de.calvania.specialpro.layer.TrackLayer;
import de.calvania.specialpro.models.routes.Track;

import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Polyline;

public class TrackPainter {

    private Paint paint;
    private List<LatLong> coordinateList;
    private Polyline polyline;
    private String trackName;
    private Location lastPointRecorded;
    public TrackLayer trackLayer;
    /**
     * Dash pattern of 1 unit drawn and 19 units skipped, used only for the TrackLayer paint.
     */
    private static final float[] PATH_EFFECT = new float[] {1 ,19};

    public static final int GREEN =  0xFF00FF00;
    public static final int RED =  0xFFFF0000;

    public TrackPainter(String trackName, int color){
        this.paint = AndroidGraphicFactory.INSTANCE.createPaint();
        this.paint.setColor(color);
        this.paint.setStrokeWidth(10);
        this.paint.setStyle(Style.STROKE);
        this.polyline = new Polyline(this.paint, AndroidGraphicFactory.INSTANCE);
        // This is the polyline's own list, so addPoint changes the drawn line directly.
        this.coordinateList = this.polyline.getLatLongs();
        this.trackName = trackName;
        lastPointRecorded = null;
    }

    public TrackPainter(List<LatLong> points, int color){
        this.paint = AndroidGraphicFactory.INSTANCE.createPaint();
        this.paint.setColor(color);
        this.paint.setStrokeWidth(8);
        this.paint.setStyle(Style.STROKE);
        this.polyline = new Polyline(this.paint, AndroidGraphicFactory.INSTANCE);
        this.polyline.getLatLongs().addAll(points);
        lastPointRecorded = null;
    }

    public TrackPainter(Track track, int color){
        this.paint = AndroidGraphicFactory.INSTANCE.createPaint();
        this.paint.setColor(color);
        this.paint.setStrokeWidth(10);
        this.paint.setStyle(Style.STROKE);
        this.paint.setDashPathEffect(PATH_EFFECT);
        trackLayer = new TrackLayer(this.paint, track);
    }

    /**
     * Returns the same Polyline object on every call.
     */
    public Polyline addPoint(LatLong point){
        coordinateList.add(point);
        return this.polyline;
    }

    public void setLastPaintedPoint(Location point){
        this.lastPointRecorded = point;
    }


    public String getTrackName() {
        return trackName;
    }


    public Polyline getPaintedTrack(){
        return this.polyline;
    }

    /**
     * Removes every Polyline layer from overlays and leaves all other layer types in place.
     */
    public static void removeAllPolylines (Layers overlays){
        Iterator<Layer> iterator = overlays.iterator();
        Layer overlay;
        while (iterator.hasNext()) {
            overlay = iterator.next();
            if (overlay instanceof Polyline) {
                overlays.remove((Polyline) overlay);
            }
        }
    }

    public Location getLastPointRecorded() {
        return lastPointRecorded;
    }
}
