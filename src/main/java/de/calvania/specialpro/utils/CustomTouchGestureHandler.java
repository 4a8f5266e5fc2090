/*
 * Turns Android touch gestures into map moves, zooms and taps on a mapsforge map view, acting as
 * both the gesture and scale listener and as the Runnable that animates flings. Scroll and fling
 * both keep the map near MapActivity's centre and bounding box by undoing any step that leaves the
 * box while moving away from the centre. Pinch zooming is applied live as a scale adjustment and
 * then snapped to whole zoom levels when the gesture ends. Taps and long presses go to the layers
 * from top to bottom, and a tap that no layer takes starts a feature lookup that can open a
 * dialog.
 */
package de.calvania.specialpro.utils;

import android.app.Dialog;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.DynamicDialog;
import de.calvania.specialpro.layer.BaseLayer;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.IMapViewPosition;

public class CustomTouchGestureHandler extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, Runnable {
    private final CustomMapView mapView;
    private final Handler handler;
    private final Scroller flinger;
    private float focusX;
    private float focusY;
    /**
     * Product of every per-frame scale factor since onScaleBegin, so 1.0 means no change and 2.0
     * means the pinch doubled the map's size.
     */
    private float scaleFactorCumulative;
    /**
     * Scroller position already applied to the map, so each run step moves the map only by the
     * change since the last frame.
     */
    private int flingLastX;
    private int flingLastY;
    /**
     * Set on the second tap's ACTION_DOWN and cleared on its ACTION_UP or at scale end; while set,
     * long presses are ignored and a pinch gets no pivot.
     */
    private boolean isInDoubleTap;
    private boolean isInScale;
    /**
     * Map point under the pinch focus, or null when the pinch began during a double tap, which
     * makes onScaleEnd zoom without moving the centre.
     */
    private LatLong pivot;
    private boolean scaleEnabled;
    /**
     * Position and search radius of the last tap no layer consumed, read by the lookup task when
     * it starts.
     */
    private MapPoint lastUnknownTap;
    private double tapRadius;
    /**
     * Lookup for taps that no layer handled: the tap values are copied in onPreExecute so a later
     * tap cannot change a running search.
     */
    private final AsynchronousTask searchInBackgroundTask = new AsynchronousTask(new AsynchronousTask.UICallBack() {
        private MapPoint item;
        private double radius;
        private Feature feature;
        private Dialog dialog;

        @Override
        public void onPreExecute() {
            this.item = lastUnknownTap;
            this.radius = tapRadius;
        }

        @Override
        public void onPostExecute() {
            // No dialog is shown when nothing was found or DynamicDialog cannot display the
            // feature; a dialog that is already open is closed before a new one is shown.
            if (this.feature == null) return;
            if (!DynamicDialog.canDisplayFeature(this.feature)) return;
            if (this.dialog != null && this.dialog.isShowing()) this.dialog.dismiss();
            this.dialog = new DynamicDialog(mapView.getContext(), this.feature);
            this.dialog.show();
        }

        @Override
        public void doInBackground() {
            VTMLocalDataSource ds = VTMLocalDataSource.getInstance();
            this.feature = ds.loadTappedFeature(item, radius);
        }

        @Override
        public void onProgressUpdate() {

        }
    });

    public CustomTouchGestureHandler(CustomMapView mapView) {
        this.scaleEnabled = true;
        this.mapView = mapView;
        this.handler = new Handler();
        this.flinger = new Scroller(mapView.getContext());

    }

    /**
     * Drops every pending callback on the handler, which stops a running fling animation.
     */
    public void destroy() {
        this.handler.removeCallbacksAndMessages((Object) null);
    }

    public boolean isScaleEnabled() {
        return this.scaleEnabled;
    }

    public boolean onDoubleTapEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.isInDoubleTap = true;
                break;
            case MotionEvent.ACTION_UP:
                if (this.isInDoubleTap) {
                    IMapViewPosition mvp = this.mapView.getModel().mapViewPosition;
                    // At the maximum zoom level a double tap does nothing, but it still ends the
                    // double tap and reports it as handled.
                    if (mvp.getZoomLevel() < mvp.getZoomLevelMax()) {
                        Point mapCenter = this.mapView.getModel().mapViewDimension.getDimension().getCenter();
                        // Moving by half the tap's offset from the centre and then zooming in once
                        // keeps the tapped point in place: a tap 100 px right of centre gives -50
                        // px, which doubles to -100 px.
                        double moveHorizontal = ((double) mapCenter.x - (double) event.getX()) / 2.0D;
                        double moveVertical = ((double) mapCenter.y - (double) event.getY()) / 2.0D;
                        LatLong pointLong = this.mapView.getMapViewProjection().fromPixels((double) event.getX(), (double) event.getY());
                        // fromPixels may return null, in which case the map is neither moved nor
                        // zoomed.
                        if (pointLong != null) {
                            mvp.setPivot(pointLong);
                            mvp.moveCenterAndZoom(moveHorizontal, moveVertical, (byte) 1);
                        }
                    }

                    this.isInDoubleTap = false;
                    return true;
                }
        }

        return false;
    }

    public boolean onDown(MotionEvent event) {
        this.isInScale = false;
        // Any new touch cancels a fling in progress and resets the pinch flag from the last
        // gesture.
        this.flinger.forceFinished(true);
        return true;
    }

    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // Multi-touch flings and flings during a pinch are ignored so they cannot fight the zoom.
        if (!this.isInScale && event1.getPointerCount() == 1 && event2.getPointerCount() == 1) {
            // The scroller starts at 0 with no bounds, and the velocity is negated because run
            // applies lastPosition minus currentPosition as the map move.
            this.flinger.fling(0, 0, (int) -velocityX, (int) -velocityY, -2147483648, 2147483647, -2147483648, 2147483647);
            this.flingLastX = this.flingLastY = 0;
            // Removes any run already queued so that only one fling loop is active.
            this.handler.removeCallbacksAndMessages((Object) null);
            this.handler.post(this);
            return true;
        } else {
            return false;
        }
    }

    public void onLongPress(MotionEvent event) {
        if (!this.isInScale && !this.isInDoubleTap) {
            Point tapXY = new Point((double) event.getX(), (double) event.getY());
            LatLong tapLatLong = this.mapView.getMapViewProjection().fromPixels(tapXY.x, tapXY.y);
            if (tapLatLong != null) {
                // Layers are tried from last to first, so the topmost layer gets the press first
                // and the first one that consumes it stops the search.
                for (int i = this.mapView.getLayerManager().getLayers().size() - 1; i >= 0; --i) {
                    Layer layer = this.mapView.getLayerManager().getLayers().get(i);
                    Point layerXY = this.mapView.getMapViewProjection().toPixels(layer.getPosition());
                    if (layer.onLongPress(tapLatLong, layerXY, tapXY)) {
                        return;
                    }
                }
            }
        }

    }

    public boolean onScale(ScaleGestureDetector detector) {
        this.scaleFactorCumulative *= detector.getScaleFactor();
        // The pinch is shown as a scale adjustment around the pivot; the zoom level changes only
        // in onScaleEnd.
        this.mapView.getModel().mapViewPosition.setPivot(this.pivot);
        this.mapView.getModel().mapViewPosition.setScaleFactorAdjustment((double) this.scaleFactorCumulative);
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (!this.scaleEnabled) {
            return false;
        } else {
            this.isInScale = true;
            this.scaleFactorCumulative = 1.0F;
            if (this.isInDoubleTap) {
                this.pivot = null;
            } else {
                this.focusX = detector.getFocusX();
                this.focusY = detector.getFocusY();
                this.pivot = this.mapView.getMapViewProjection().fromPixels((double) this.focusX, (double) this.focusY);
            }

            return true;
        }
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        double log2 = Math.log(this.scaleFactorCumulative) / Math.log(2.0D);
        // Rounds the log2 of the total scale to whole zoom steps: a factor of 1.3 gives 0.38,
        // which rounds to 0; 0.6 gives -0.74, which rounds to -1; 3.0 gives 1.58, which is beyond
        // one step and goes to 2.
        byte zoomRoundSteps = (byte) (Math.abs(log2) > 1.0D ? (int) Math.round(log2 < 0.0D ? Math.floor(log2) : Math.ceil(log2)) : (int) Math.round(log2));
        IMapViewPosition mapViewPosition = this.mapView.getModel().mapViewPosition;
        if (zoomRoundSteps != 0 && this.pivot != null) {
            Point mapCenter = this.mapView.getModel().mapViewDimension.getDimension().getCenter();
            double moveHorizontal = 0.0D;
            double moveVertical = 0.0D;
            int i;
            int zoomLevel;
            if (zoomRoundSteps > 0) {
                for (i = 1; i <= zoomRoundSteps; ++i) {
                    zoomLevel = mapViewPosition.getZoomLevel() + i;
                    if (zoomLevel > mapViewPosition.getZoomLevelMax()) {
                        break;
                    }

                    // Each zoom-in step halves the pixel shift needed to keep the focus fixed:
                    // with the centre 200 px right of the focus and 2 steps, the move is 100 + 50
                    // = 150 px. The loop stops at the maximum zoom level.
                    moveHorizontal += ((double) mapCenter.x - (double) this.focusX) / Math.pow(2.0D, (double) i);
                    moveVertical += ((double) mapCenter.y - (double) this.focusY) / Math.pow(2.0D, (double) i);
                }
            } else {
                for (i = -1; i >= zoomRoundSteps; --i) {
                    zoomLevel = mapViewPosition.getZoomLevel() + i;
                    if (zoomLevel < mapViewPosition.getZoomLevelMin()) {
                        break;
                    }

                    // For zoom out the divisor is 2^(i+1), so the steps add -d, then -2d and so
                    // on; with one step out and d = 200 the move is -200 px. The loop stops at the
                    // minimum zoom level.
                    moveHorizontal -= ((double) mapCenter.x - (double) this.focusX) / Math.pow(2.0D, (double) (i + 1));
                    moveVertical -= ((double) mapCenter.y - (double) this.focusY) / Math.pow(2.0D, (double) (i + 1));
                }
            }

            mapViewPosition.setPivot(this.pivot);
            mapViewPosition.moveCenterAndZoom(moveHorizontal, moveVertical, zoomRoundSteps);
        } else {
            // With no whole step or no pivot, the change is applied as a plain zoom, which may be
            // 0.
            mapViewPosition.zoom(zoomRoundSteps);
        }

        this.isInDoubleTap = false;
    }

    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (!this.isInScale && event1.getPointerCount() == 1 && event2.getPointerCount() == 1) {
            BoundingBox boundingBox = MapActivity.mapBoundingBox;
            LatLong center = MapActivity.mapCenter;
            LatLong oldPosition = this.mapView.getModel().mapViewPosition.getCenter();
            double oldDistance = oldPosition.distance(center);
            this.mapView.getModel().mapViewPosition.moveCenter((double) (-distanceX), (double) (-distanceY), false);
            // The move is kept if it brings the centre closer to MapActivity.mapCenter or leaves
            // it inside mapBoundingBox; otherwise the old centre is restored. Either way the
            // scroll counts as handled.
            if (this.mapView.getModel().mapViewPosition.getCenter().distance(center) <= oldDistance || boundingBox.contains(this.mapView.getModel().mapViewPosition.getCenter())) {
                return true;
            } else {
                this.mapView.getModel().mapViewPosition.setCenter(oldPosition);
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        Point eventXY = new Point((double) event.getX(), (double) event.getY());
        LatLong eventLatLong = this.mapView.getMapViewProjection().fromPixels(eventXY.x, eventXY.y);
        if (eventLatLong == null) return false;

        for (int i = this.mapView.getLayerManager().getLayers().size() - 1; i >= 0; --i) {
            Layer eachLayer = this.mapView.getLayerManager().getLayers().get(i);
            Point layerXY = this.mapView.getMapViewProjection().toPixels(eachLayer.getPosition());
            // Hidden BaseLayer instances are skipped; other layers always get the tap.
            if (((!(eachLayer instanceof BaseLayer)) || ((BaseLayer) eachLayer).isShowing()) && eachLayer.onTap(eventLatLong, layerXY, eventXY)) {
                return true;
            }
        }
        // The search radius is the ground distance covered by 56 screen pixels to the right of the
        // tap, so it shrinks in metres as the map zooms in.
        LatLong tapRadiusLatLong = this.mapView.getMapViewProjection().fromPixels(event.getX() + 56.0f, (double) event.getY());
        this.lastUnknownTap = new MapPointImpl(eventLatLong);
        this.tapRadius = MathUtils.distanceInMeters(eventLatLong.getLatitude(), eventLatLong.getLongitude(), tapRadiusLatLong.getLatitude(), tapRadiusLatLong.getLongitude());
        this.searchInBackgroundTask.start();
        return true;
    }

    public void run() {
        // The loop ends when the scroller is finished or computeScrollOffset reports that the
        // animation is done.
        boolean finishedAnimation = this.flinger.isFinished();
        if (!finishedAnimation) {
            finishedAnimation = !this.flinger.computeScrollOffset();
        }

        if (!finishedAnimation) {
            BoundingBox boundingBox = MapActivity.mapBoundingBox;
            LatLong center = MapActivity.mapCenter;
            LatLong oldPosition = this.mapView.getModel().mapViewPosition.getCenter();
            double oldDistance = oldPosition.distance(center);
            // Applies only the scroller's change since the last frame, using the same sign as the
            // negated velocity in onFling.
            this.mapView.getModel().mapViewPosition.moveCenter((double) (this.flingLastX - this.flinger.getCurrX()), (double) (this.flingLastY - this.flinger.getCurrY()));
            this.flingLastX = this.flinger.getCurrX();
            this.flingLastY = this.flinger.getCurrY();
            if (this.mapView.getModel().mapViewPosition.getCenter().distance(center) <= oldDistance || boundingBox.contains(this.mapView.getModel().mapViewPosition.getCenter())) {
                // Posting itself again drives the next frame, and this only happens while the step
                // stays valid.
                this.handler.post(this);
                return;
            }

            // A step that leaves the box while moving away from the centre is undone, and the
            // fling ends because no further frame is posted.
            this.mapView.getModel().mapViewPosition.setCenter(oldPosition);
        }
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }
}
