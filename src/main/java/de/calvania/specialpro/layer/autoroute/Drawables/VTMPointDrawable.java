/*
 * Draws a marker bitmap in the middle of a fixed 512×512 area. The subclass supplies the bitmap
 * through loadBitmap while the object is being constructed. From the bitmap's size the constructor
 * works out the inherited half-extents, squared radius and squared diameter, and the offsets that
 * centre the bitmap. Turning the text on or off rebuilds the inherited cached drawableBitmap
 * through updateDrawableBitmap. checkForUpdates builds that cache only when none exists yet.
 */
package de.calvania.specialpro.layer.autoroute.Drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;

import de.calvania.specialpro.models.routes.VTMLinePoint;

/**
 * Base class for Marker-Symbols in VTM
 */
public abstract class VTMPointDrawable extends VTMBaseDrawable {
    /**
     * The reported intrinsic size is always 512×512, whatever the bitmap's size; the bitmap is
     * placed at the centre of this area.
     */
    protected static final int WIDTH = 512;
    protected static final int HEIGHT = 512;
    protected static final int CENTER_X = WIDTH / 2;
    protected static final int CENTER_Y = HEIGHT / 2;

    /**
     * Text size used by the drawing {@link Paint}
     */
    protected static final int TEXT_SIZE = 32;

    private Bitmap bitmap;

    private final float offsetX, offsetY;
    private final Paint paint;
    protected boolean textEnabled;

    public VTMPointDrawable(Context context, VTMLinePoint point) {
        this.point = point;
        // loadBitmap runs inside the superclass constructor, so a subclass override runs before
        // the subclass's own fields are initialised. The result must not be null, because its
        // width is read on the next line.
        bitmap = loadBitmap(context);
        radiusX = bitmap.getWidth() / 2;
        radiusY = bitmap.getHeight() / 2;
        // The larger half-extent is used, so a 64×40 bitmap gives radiusX 32, radiusY 20, radius2
        // 1024 and diameter2 4096, since (2r)² equals 4r².
        radius2 = Math.pow(Math.max(radiusX, radiusY), 2);
        diameter2 = radius2 * 4;
        // For a 64×40 bitmap the offsets are 256−32=224 and 256−20=236, so the bitmap sits centred
        // in the 512×512 area. They are computed once, from the bitmap loaded here.
        offsetX = CENTER_X - radiusX;
        offsetY = CENTER_Y - radiusY;
        textEnabled = true;
        paint = new Paint();
        // paintConfig can be overridden, and it runs from the constructor, after the Paint exists.
        paintConfig(paint);
    }

    /**
     * Configures the {@link Paint} that will be used for drawing
     *
     * @param paint {@link Paint} object to config
     */
    protected void paintConfig(Paint paint) {
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
    }

    protected void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    protected Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Loads the marker bitmap
     */
    protected abstract Bitmap loadBitmap(Context context);

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, offsetX, offsetY, null);

            if (point != null && textEnabled) {
            }
        }
    }

    public VTMLinePoint getPoint() {
        return point;
    }

    @Override
    protected void checkForUpdates() {
        // The cache is built only when it is missing; enableText and disableText force a rebuild
        // on their own.
        if (drawableBitmap == null) {
            updateDrawableBitmap();
        }
    }

    @Override
    public void disableText() {
        // The guard skips the rebuild when the state would not change.
        if (textEnabled) {
            textEnabled = false;
            updateDrawableBitmap();
        }
    }

    @Override
    public void enableText() {
        if (!textEnabled) {
            textEnabled = true;
            updateDrawableBitmap();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return HEIGHT;
    }

    @Override
    public int getIntrinsicWidth() {
        return WIDTH;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }
}
