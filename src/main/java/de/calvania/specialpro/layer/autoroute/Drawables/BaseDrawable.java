/*
 * Base for map point icons that paint themselves as Android Drawables onto a mapsforge canvas.
 * updateDrawableBitmap renders the Drawable into drawableBitmap. draw first lets the subclass
 * refresh that bitmap through checkForUpdates, then projects lat and lon to pixels and centres the
 * bitmap there. AnimationFrameDrawer merges redraw requests from animated subclasses into one
 * delayed redraw of all map layers.
 */
package de.calvania.specialpro.layer.autoroute.Drawables;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.models.routes.LinePoint;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public abstract class BaseDrawable extends Drawable {

    protected Bitmap drawableBitmap = null;
    protected LinePoint point = null;
    protected float radiusX = 1, radiusY = 1;
    protected double angle = 0, radius2 = 1, diameter2 = 1;
    protected int x=0, y=0;

    protected void updateDrawableBitmap() {
        // reset runs first so that subclasses can drop their own cached renders, such as GIF
        // frames, before the new render is made.
        reset();
        drawableBitmap = AndroidGraphicFactory.convertToBitmap(this);
    }

    public void reloadBitmap() {
        updateDrawableBitmap();
    }

    public void draw(Canvas canvas, Point topLeftPoint, double lat, double lon) {
        checkForUpdates();
        if (drawableBitmap != null) {
            // The pixel position is the Mercator pixel at MapActivity.mapSize minus the viewport's
            // top-left pixel. The bitmap is then shifted by half its size so that it is centred on
            // the point.
            x = (int) (MercatorProjection.longitudeToPixelX(lon, MapActivity.mapSize) - topLeftPoint.x);
            y = (int) (MercatorProjection.latitudeToPixelY(lat, MapActivity.mapSize) - topLeftPoint.y);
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
        // Re-renders only when the angle really changes, because each render redraws the whole
        // Drawable.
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
        /**
         * True from the moment a redraw is requested until reDrawer runs, so further requests in
         * between schedule nothing new.
         */
        private static boolean post = false;
        private static Handler handler;
        private static long currUpdateTime;
        private static final Runnable redrawLauncher = new Runnable() {
            @Override
            public void run() {
                if (handler == null)
                    handler = new Handler();
                // Posts with the smallest delay requested so far, then restores 1000 ms as the
                // ceiling for the next round. currUpdateTime starts at 0, so the first round is
                // posted without delay.
                handler.postDelayed(reDrawer, currUpdateTime);
                currUpdateTime = 1000;
            }
        }, reDrawer = new Runnable() {
            @Override
            public void run() {
                MapActivity.thisActivity.getMap().getLayerManager().redrawLayers();
                post = false;
            }
        };
        public static void notifyNextUpdate(long inTime) {
            // Keeps only the shortest delay: after a round resets it to 1000, requests of 400 and
            // then 130 leave 130.
            if (currUpdateTime > inTime)
                currUpdateTime = inTime;
            if (!post) {
                post = true;
                // The Handler is created inside this UI-thread runnable, so it binds to the main
                // looper and reDrawer runs on the UI thread.
                MapActivity.thisActivity.runOnUiThread(redrawLauncher);
            }
        }
    }
}
