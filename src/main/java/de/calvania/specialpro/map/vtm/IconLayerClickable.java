/*
 * A marker layer that receives gesture events. It passes taps and long presses to the base layer's
 * handling and reports every other gesture as unhandled.
 */
package de.calvania.specialpro.map.vtm;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

final class IconLayerClickable
        extends IconLayer
        implements GestureListener {
    IconLayerClickable(Map map, MarkerSymbol symbol) {
        super(map, symbol);
    }

    // Hook for gesture handling
    @Override
    public final boolean onGesture(Gesture g, MotionEvent e) {
        // Passing these on lets ItemizedLayer hit-test the markers and call its item gesture
        // listener; returning false leaves other gestures unconsumed.
        if (g instanceof Gesture.Tap) {
            return super.onGesture(g, e);
        }
        else if (g instanceof Gesture.LongPress) {
            return super.onGesture(g, e);
        }
        return false;
    }
}
