/*
 * Base for VTMLinePoint icons drawn as Android Drawables onto a mapsforge canvas.
 * updateDrawableBitmap renders the Drawable into drawableBitmap. draw refreshes that bitmap
 * through checkForUpdates and paints it centred on the x and y fields. Its AnimationFrameDrawer
 * records the shortest requested delay and a pending flag in static state shared by all instances.
 */
package de.calvania.specialpro.layer.autoroute.Drawables;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import de.calvania.specialpro.models.routes.VTMLinePoint;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public abstract class VTMBaseDrawable extends Drawable {

    protected Bitmap drawableBitmap = null;
    protected VTMLinePoint point = null;
    protected float radiusX = 1, radiusY = 1;
    protected double angle = 0, radius2 = 1, diameter2 = 1;
    protected int x=0, y=0;

    protected void updateDrawableBitmap() {
        // reset runs first so that subclasses can drop per-frame caches before the new render.
        reset();
        drawableBitmap = AndroidGraphicFactory.convertToBitmap(this);
    }

    public void reloadBitmap() {
        updateDrawableBitmap();
    }

    public void draw(Canvas canvas, Point topLeftPoint, double lat, double lon) {
        checkForUpdates();
        // The position comes from the x and y fields, which start at 0; this method does not read
        // topLeftPoint, lat or lon.
        if (drawableBitmap != null) {
            canvas.drawBitmap(drawableBitmap, x - drawableBitmap.getWidth() / 2, y - drawableBitmap.getHeight() / 2);
        }
    }

    protected abstract void checkForUpdates();

    public final double getRadius2() {
        return radius2;
    }

    public double getDiameter2() {
        return diameter2;
    }

    public void setAngle(double angle) {
        // Skips the costly re-render when the angle is unchanged.
        if (this.angle != angle) {
            this.angle = angle;
            updateDrawableBitmap();
        }
    }

    protected void reset() {
        drawableBitmap = null;
    }

    public abstract void disableText();

    public abstract void enableText();

    public double getWidth() {
        return radiusX;
    }

    public double getHeight() {
        return radiusY;
    }

    public static class AnimationFrameDrawer {
        private static boolean post = false;
        private static Handler handler;
        /**
         * Static, so every VTM drawable shares one delay and one pending flag.
         */
        private static long currUpdateTime;
        private static final Runnable redrawLauncher = new Runnable() {
            @Override
            public void run() {
                if (handler == null)
                    handler = new Handler();
                // Waits the shortest delay requested, then restores the 1000 ms ceiling for the
                // next round.
                handler.postDelayed(reDrawer, currUpdateTime);
                currUpdateTime = 1000;
            }
        }, reDrawer = new Runnable() {
            @Override
            public void run() {
                post = false;
            }
        };
        public static void notifyNextUpdate(long inTime) {
            // Only ever lowers the delay: requests of 400 and then 130 leave 130.
            if (currUpdateTime > inTime)
                currUpdateTime = inTime;
            if (!post) {
                // post stays true until reDrawer clears it; this method schedules no runnable
                // itself.
                post = true;
            }
        }
    }
}
