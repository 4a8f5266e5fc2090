/*
 * Frame animation for VTMLinePoint icons. setFrames feeds frames through addBitmap during
 * construction. checkForUpdates chooses the frame for the current time within cycleTimeMs and
 * renders and caches it per source frame. It then reports the time until the next frame to
 * VTMBaseDrawable.AnimationFrameDrawer.
 */
package de.calvania.specialpro.layer.autoroute.Drawables;

import android.content.Context;
import android.graphics.Bitmap;

import de.calvania.specialpro.models.routes.VTMLinePoint;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class VTMGIFPointDrawable extends VTMPointDrawable {

    private final ArrayList<Bitmap> bitmapArrayList;

    protected final int cycleTimeMs;

    private int currentFrame;
    private final HashMap<Bitmap, org.mapsforge.core.graphics.Bitmap> cache;

    private int size;

    protected abstract void setFrames(Context context, Bitmap original);

    public VTMGIFPointDrawable(Context c, VTMLinePoint p, int cycleTimeMs) {
        super(c, p);
        cache = new HashMap<>();
        this.cycleTimeMs = cycleTimeMs;
        // Created before setFrames, which adds frames from inside this constructor.
        this.bitmapArrayList = new ArrayList<>();
        // -1 matches no frame, so the first check always renders.
        currentFrame = -1;
        setFrames(c, getBitmap());
    }

    protected void addBitmap(Bitmap bitmap) {
        this.bitmapArrayList.add(bitmap);
        size = bitmapArrayList.size();
    }

    protected void checkForUpdates() {
        long crontrollerTimeMS = System.currentTimeMillis() % cycleTimeMs;
        // With 4 frames, a 1000 ms cycle and 620 ms into it, integer math gives 4*620/1000 = 2.
        // setFrames must add at least one frame.
        int desiredFrame = (int) (size * crontrollerTimeMS / cycleTimeMs);

        if (desiredFrame != currentFrame) {
            currentFrame = desiredFrame;
            Bitmap newBitmap = bitmapArrayList.get(currentFrame);
            org.mapsforge.core.graphics.Bitmap renderedBitmap = cache.get(newBitmap);
            if (renderedBitmap == null) {
                setBitmap(newBitmap);
                updateDrawableBitmap();
                // Put after rendering because the reset inside updateDrawableBitmap empties the
                // cache.
                cache.put(newBitmap, this.drawableBitmap);
            } else {
                drawableBitmap = renderedBitmap;
            }
        }
        // Time left in the current frame: 3*1000/4 - 620 = 130 ms.
        VTMBaseDrawable.AnimationFrameDrawer.notifyNextUpdate(((currentFrame + 1) * cycleTimeMs / size) - crontrollerTimeMS);
    }

    @Override
    protected void reset() {
        // Angle or text changes therefore force every frame to re-render.
        cache.clear();
        super.reset();
    }
}
