/*
 * Draws a bitmap offset from a map point and hit-tests taps against a circle around the bitmap's
 * centre. The constructor negates the anchor offset, so draw puts the bitmap's top-left corner at
 * the point minus the anchor. It also precomputes the centre relative to the point and uses the
 * squared half-diagonal as the hit radius.
 */
package de.calvania.specialpro.map.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.map.android.graphics.AndroidBitmap;

final class BitmapSymbol
        implements Symbol
{
    private final Bitmap bitmap;
    private final int dx;
    private final int dy;
    private final int cx;
    private final int cy;
    private final int squaredRadius;

    BitmapSymbol(android.graphics.Bitmap bitmap, float dx, float dy, boolean autoAnchor)
    {
        this.bitmap = new AndroidBitmap(bitmap);

        // For example, anchor (16, 32) on a 32x32 bitmap gives dx=-16, dy=-32, centre offset (0,
        // -16) and squaredRadius 16*16+16*16=512.
        this.dx = Math.round(-dx);
        this.dy = Math.round(-dy);

        int ddx = bitmap.getWidth() >> 1;
        int ddy = bitmap.getHeight() >> 1;

        this.cx = this.dx + ddx;
        this.cy = this.dy + ddy;
        this.squaredRadius = ddx * ddx + ddy * ddy;
    }

    @Override
    public Bitmap get()
    {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas, int cx, int cy)
    {
        canvas.drawBitmap(bitmap, cx + dx, cy + dy);
    }

    @Override
    public int tapDelta(int testX, int testY, int cx, int cy, int resultSquaredRadius)
    {
        cx += this.cx;
        cy += this.cy;

        testX -= cx;
        testY -= cy;
        long dst = (long) testX * testX + (long) testY * testY;

        // The previous best is returned unchanged when the tap is outside the circle or no closer,
        // so a caller that loops over symbols keeps the minimum. The long sum avoids int overflow
        // for taps far from the icon.
        if (dst > squaredRadius || dst >= resultSquaredRadius)
            return resultSquaredRadius;
        return (int) dst;
    }
}
