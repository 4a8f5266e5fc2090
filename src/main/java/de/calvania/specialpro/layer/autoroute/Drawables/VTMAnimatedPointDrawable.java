/*
 * Animated icon for a VTMLinePoint. Each check has the subclass fill a Matrix for the cycle phase,
 * rebuilds the Android bitmap from the kept original with it, and re-renders the map bitmap on
 * every call.
 */
package de.calvania.specialpro.layer.autoroute.Drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import de.calvania.specialpro.models.routes.VTMLinePoint;

public abstract class VTMAnimatedPointDrawable extends VTMPointDrawable {

    private final float cycleTimeMs;

    private final Bitmap originalBitmap;
    private final Matrix matrix;

    public VTMAnimatedPointDrawable(Context c, VTMLinePoint p, int cycleTimeMs) {
        super(c, p);
        this.cycleTimeMs = cycleTimeMs;
        this.originalBitmap = Bitmap.createBitmap(getBitmap());
        matrix = new Matrix();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    protected abstract void animate(float t, Matrix matrix);

    protected void checkForUpdates() {
        // t lies in [0,1): a 2000 ms cycle with a clock remainder of 1500 gives 0.75. The Matrix
        // is shared between calls and is not reset here.
        animate((System.currentTimeMillis()%cycleTimeMs)/cycleTimeMs, matrix);
        setBitmap(Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true));
        updateDrawableBitmap();
    }
}
