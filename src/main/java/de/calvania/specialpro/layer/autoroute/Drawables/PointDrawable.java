/*
 * Renders a route point's icon in the centre of a fixed 512×512 Drawable, with an optional
 * distance label placed beside it according to angle. The constructor loads the bitmap through the
 * subclass and derives the radii and squared sizes from it. The base class turns draw(Canvas)
 * output into the map bitmap lazily, or whenever text, angle or bitmap change.
 */
package de.calvania.specialpro.layer.autoroute.Drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import de.calvania.specialpro.models.routes.LinePoint;

import java.util.Locale;

public abstract class PointDrawable extends BaseDrawable {

    /**
     * The icon is drawn in the middle of this square and the label around it, so both must fit
     * inside 512 px.
     */
    protected static final int WIDTH = 512,
            HEIGHT = 512,
            CENTER_X = WIDTH / 2,
            CENTER_Y = HEIGHT / 2,
            TEXT_SIZE = 32;
    protected boolean textEnabled;
    private final float offsetX, offsetY;

    private final Paint paint;
    private Bitmap bitmap;

    protected abstract Bitmap loadBitmap(Context context);

    public PointDrawable(Context context, LinePoint linePoint) {
        point = linePoint;
        bitmap = loadBitmap(context);
        // The halves use integer division: a 64×48 icon gives radiusX 32 and radiusY 24, so
        // radius2 is 1024 and diameter2 is 4096. These are the squared larger radius and its
        // squared doubling.
        radiusX = bitmap.getWidth() / 2;
        radiusY = bitmap.getHeight() / 2;
        radius2 = Math.pow(Math.max(radiusX, radiusY), 2);
        diameter2 = 4 * radius2;

        // These offsets centre the icon: 256-32 = 224 and 256-24 = 232.
        offsetX = CENTER_X-radiusX;
        offsetY = CENTER_Y-radiusY;
        textEnabled = true;

        paint = new Paint();
        paintConfig(paint);
    }

    protected void paintConfig(Paint paint) {
        paint.setColor(0xff000000);
        paint.setTextSize(TEXT_SIZE);
    }

    protected void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    protected Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, offsetX, offsetY, null);
            if (point != null && textEnabled) {
                double x = Math.cos(angle);
                double y = Math.sin(angle);
                // When cos < 0 the label sits left of the icon, and text grows rightwards from x,
                // so the offset is stretched fourfold. With radiusX 32, angle 0 gives x 296 and
                // angle π gives 96. Screen y grows downward, hence the minus, and +4 nudges the
                // baseline down.
                x = CENTER_X + (radiusX + 8) * (x < 0 ? 4 * x : x);
                y = CENTER_Y + 4 - (radiusY + 8) * y;
                // Locale.ROOT keeps a dot as the decimal separator, e.g. "12.35 km".
                canvas.drawText(String.format(Locale.ROOT, "%.2f %s", point.getDistance(), "km"), (float) x, (float) y, paint);
            }
        }
    }

    public LinePoint getPoint() {
        return point;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getIntrinsicWidth() {
        return WIDTH;
    }

    @Override
    public int getIntrinsicHeight() {
        return HEIGHT;
    }

    @Override
    protected void checkForUpdates() {
        // Renders only on first use or after a reset; later changes re-render through
        // updateDrawableBitmap directly.
        if (drawableBitmap == null) {
            updateDrawableBitmap();
        }
    }

    @Override
    public void disableText() {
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

}
