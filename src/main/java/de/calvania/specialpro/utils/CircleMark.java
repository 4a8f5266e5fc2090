package de.calvania.specialpro.utils;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import de.calvania.specialpro.tools.GraphicTools;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

/**
 * Map layer that draws a circle of a radius in meters around a position, plus a 90-degree sector
 * aimed at the bearing. Stroke is drawn first, then fill, then the sector.
 */
public class CircleMark extends Layer {
    /**
     * Set only in the constructor, so isKeepAligned reads it without locking.
     */
    private final boolean keepAligned;
    private LatLong latLong;
    private Paint paintFill;
    private Paint paintStroke;
    private Paint paintAngle;
    private float radius;
    private Drawable arrowDrawable;
    private int bearing = 0;

    /**
     * @param latLong         the initial position of the circle (may be null).
     * @param radius          the radius of the circle in meters
     * @param paintFill       the paint used to fill the circle (may be null).
     * @param paintStroke     the paint used to stroke the circle (may be null).
     * @param keepAligned     whether the circle must always be aligned to the map or not.
     */
    public CircleMark(LatLong latLong, float radius, Paint paintFill,
                      Paint paintStroke, Paint paintAngle, Drawable arrowDrawable, boolean keepAligned) {
        super();
        this.keepAligned = keepAligned;
        this.latLong = latLong;
        setRadiusInternal(radius);
        this.paintFill = paintFill;
        this.paintStroke = paintStroke;
        this.paintAngle = paintAngle;
        this.arrowDrawable = arrowDrawable;
    }

    /**
     * Creates a new {@code CircleMark} with the given parameters.
     *
     * @param latLong         the initial position of the circle (may be null).
     * @param radius          the radius of the circle in meters
     * @param paintFill       the paint used to fill the circle (may be null).
     * @param paintStroke     the paint used to stroke the circle (may be null).
     */
    public CircleMark(LatLong latLong, float radius, Paint paintFill,
                      Paint paintStroke, Paint paintAngle, Drawable arrowDrawable) {
        this(latLong, radius, paintFill, paintStroke, paintAngle, arrowDrawable, false);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Nothing is drawn without a position, or when all three paints are null.
        if (this.latLong == null || (this.paintStroke == null && this.paintFill == null && this.paintAngle == null)) {
            return;
        }

        // The center itself must lie in the bounding box; a circle whose center is outside is
        // skipped even if its edge would reach the screen.
        if (boundingBox.contains(this.latLong)) {
            double latitude = this.latLong.latitude;
            double longitude = this.latLong.longitude;

            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
            // Absolute map pixels minus the top-left point give canvas-relative coordinates.
            int pixelX = (int) (MercatorProjection.longitudeToPixelX(longitude, mapSize) - topLeftPoint.x);
            int pixelY = (int) (MercatorProjection.latitudeToPixelY(latitude, mapSize) - topLeftPoint.y);
            // The radius never goes below 60 pixels. For example, a 0-meter radius, or one that
            // projects to 12 pixels, is still drawn with 60.
            int radius = Math.max(getRadiusInPixels(latitude, zoomLevel), 60);

            // Circles that do not touch the canvas are not drawn.
            if (new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()).intersectsCircle(pixelX, pixelY, radius)) {
                if (this.paintStroke != null) {
                    if (this.keepAligned) {
                        // Shifting the bitmap shader by the top-left point keeps a pattern fixed
                        // to the map rather than to the screen.
                        this.paintStroke.setBitmapShaderShift(topLeftPoint);
                    }
                    canvas.drawCircle(pixelX, pixelY, radius, this.paintStroke);

                }
                if (this.paintFill != null) {
                    if (this.keepAligned) {
                        this.paintFill.setBitmapShaderShift(topLeftPoint);
                    }
                    canvas.drawCircle(pixelX, pixelY, radius, this.paintFill);
                }
                if (this.paintAngle != null) {
                    if (this.keepAligned) {
                        this.paintAngle.setBitmapShaderShift(topLeftPoint);
                    }
                    // 90 degree sector centred on the bearing
                    RectF oval = new RectF(pixelX-radius, pixelY-radius, pixelX+radius, pixelY+radius);
                    // Android arcs start at 3 o'clock and run clockwise, while the bearing counts
                    // from north. Start = bearing - 90 - 45 = bearing + 225. Bearing 0 gives
                    // 225..315, centred on 270, which is north. Drawn through the native Android
                    // canvas and paint.
                    AndroidGraphicFactory.getCanvas(canvas).drawArc(oval, (float) (bearing+225)%360, 90, true, AndroidGraphicFactory.getPaint(paintAngle));
                }
            }
        }
    }

    private Bitmap getRotatedArrow(float angle) {
        return GraphicTools.createNativeRotatedBitmap(this.arrowDrawable, angle, 1.0);
    }

    /**
     * @return the paint used to fill the circle (may be null).
     */
    public synchronized Paint getPaintFill() {
        return this.paintFill;
    }

    /**
     * @return the paint used to stroke the circle (may be null).
     */
    public synchronized Paint getPaintStroke() {
        return this.paintStroke;
    }

    @Override
    public synchronized LatLong getPosition() {
        return this.latLong;
    }

    /**
     * @return the radius in meters.
     */
    public synchronized float getRadius() {
        return this.radius;
    }

    /**
     * Meters per pixel depend on latitude in Mercator, so the same radius gives different pixel
     * sizes at different latitudes. The result is truncated to int.
     */
    protected int getRadiusInPixels(double latitude, byte zoomLevel) {
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        return (int) MercatorProjection.metersToPixels(this.radius, latitude, mapSize);
    }

    /**
     * @return true if the circle must always be aligned to the map, false otherwise.
     */
    public boolean isKeepAligned() {
        return this.keepAligned;
    }

    /**
     * @param latLong
     *            the position of the circle (may be null).
     */
    public synchronized void setLatLong(LatLong latLong) {
        this.latLong = latLong;
    }

    /**
     * @param paintFill
     *            the paint used to fill the circle (may be null).
     */
    public synchronized void setPaintFill(Paint paintFill) {
        this.paintFill = paintFill;
    }

    /**
     * @param paintStroke
     *            the paint used to stroke the circle (may be null).
     */
    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
    }

    /**
     * @param radius
     *            the radius of the circle in meters.
     */
    public synchronized void setRadius(float radius) {
        setRadiusInternal(radius);
    }

    private void setRadiusInternal(float radius) {
        // Zero is accepted; negative and NaN radii throw.
        if (radius < 0 || Float.isNaN(radius)) {
            throw new IllegalArgumentException("invalid radius: " + radius);
        }
        this.radius = radius;
    }

    public void setBearing(float bearing) {
        // Truncated toward zero to whole degrees; 45.9 becomes 45.
        this.bearing = (int) bearing;
    }
}
