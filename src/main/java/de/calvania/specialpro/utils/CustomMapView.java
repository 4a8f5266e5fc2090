/*
 * Routes the map's touch events to one CustomTouchGestureHandler through a pinch detector and a
 * single-finger detector, and destroys that handler together with the view. The handler is built
 * in the constructor and reached only through the detectors, which onTouchEvent feeds.
 */
package de.calvania.specialpro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.mapsforge.map.android.view.MapView;

/**
 * A mapsforge MapView whose touch input goes to CustomTouchGestureHandler (pans kept near the map
 * area, taps looked up in the database) instead of mapsforge's own handler.
 */
public class CustomMapView extends MapView {

    private final CustomTouchGestureHandler touchGestureHandler;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public CustomMapView(Context context) {
        this(context, null);
    }

    public CustomMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        touchGestureHandler = new CustomTouchGestureHandler(this);
        // The handler is also a double tap listener, which GestureDetector picks up itself.
        gestureDetector = new GestureDetector(context, touchGestureHandler);
        scaleGestureDetector = new ScaleGestureDetector(context, touchGestureHandler);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A view that is not clickable takes no touch input and does not consume the event.
        if (!isClickable()) {
            return false;
        }
        // The zoom controls see every event, including those during a pinch.
        getMapZoomControls().onMapViewTouchEvent(event);
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        // Single finger gestures are only looked at while no pinch is running.
        if (!scaleGestureDetector.isInProgress()) {
            // Replaces the scale detector's result, so whenever no pinch is running the return
            // value is the single-finger detector's.
            handled = gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    public void destroy() {
        // The handler goes first, while the map view it was built with is still alive.
        touchGestureHandler.destroy();
        super.destroy();
    }
}
