/*
 * Symbol that draws a bitmap at an anchor-adjusted offset and measures taps against an area around
 * its centre. The constructor fixes the draw offset and centre once, and draw and tapped both use
 * them.
 */
package de.calvania.specialpro.layer;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;

final class ImageSymbol implements Symbol {

    private final Bitmap bitmap;
    private final int squaredRadius, dx, dy, cx, cy;

    ImageSymbol(Bitmap bitmap, float anchorX, float anchorY) {
        this.bitmap = bitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // get bitmap draw offset
        dx = (int) (w * -anchorX);
        dy = (int) (h * -anchorY);

        int radius = w >> 1;
        int height = h >> 1;

        // compute bitmap center for bounding box
        cx = dx + radius;
        cy = dy + height;

        // Product of half width and half height; for a square 40-pixel bitmap this is 20 * 20 =
        // 400.
        squaredRadius = radius * height;
    }

    @Override
    public void draw(Canvas canvas, int x, int y) {
        canvas.drawBitmap(bitmap, x + dx, y + dy);
    }

    @Override
    public int tapped(int x, int y, int bbX, int bbY, int minDist) {

        int dx = bbX + cx;
        int dy = bbY + cy;

        dx = x - dx;
        dy = y - dy;

        dx = (dx * dx + dy * dy);

        // Returns minDist unchanged when the tap is outside or not closer; otherwise returns the
        // squared distance to the centre.
        if (dx > squaredRadius || dx >= minDist)
            return minDist;

        return dx;
    }
}
