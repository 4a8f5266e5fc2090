package de.calvania.specialpro.layers_vtm;

import java.util.Collection;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * ItemizedLayer that can also report taps and long presses that hit no item.
 */
public class IconLayer extends ItemizedLayer<MarkerInterface>
        implements GestureListener {

    public interface OnItemGestureListener extends ItemizedLayer.OnItemGestureListener<MarkerInterface> {

        /**
         * Informs, that users tapped on empty space
         * @return <p>Method should return <b>true</b> if this tap event triggered something</p>
         * <p>or <b>false</b> if no event was triggered because of this tap event</p>
         */
        boolean onTapNothingSelected(MotionEvent e);

        /**
         * Informs, that users long pressed on empty space
         * @return <p>Method should return <b>true</b> if this long press event triggered something</p>
         * <p>or <b>false</b> if no event was triggered because of this long press event</p>
         */
        boolean onLongPressNothingSelected(MotionEvent e);
    }

    public IconLayer(Map map, MarkerSymbol defaultMarker) {
        super(map, defaultMarker);
    }

    private boolean advancedEvents = false;

    /**
     * Java picks this overload only when the argument's static type is the extended listener. A
     * null listener turns the empty-space callbacks off.
     */
    public void setOnItemGestureListener(OnItemGestureListener listener) {
        super.setOnItemGestureListener(listener);
        advancedEvents = listener != null;
    }

    @Override
    public void setOnItemGestureListener(ItemizedLayer.OnItemGestureListener<MarkerInterface> listener) {
        super.setOnItemGestureListener(listener);
        // A plain listener disables the extended callbacks, so the cast in onGesture is only
        // reached when the stored listener has the extended type.
        advancedEvents = false;
    }

    @Override
    public boolean onGesture(Gesture gesture, MotionEvent e) {

        if (gesture instanceof Gesture.Tap) {
            // Item activation is tried first. The empty-space callback runs only when no item
            // handled the tap.
            return super.onGesture(gesture, e)
                    || (advancedEvents && ((OnItemGestureListener) mOnItemGestureListener).onTapNothingSelected(e));

        } else if (gesture instanceof Gesture.LongPress) {
            return super.onGesture(gesture, e)
                    || (advancedEvents && ((OnItemGestureListener) mOnItemGestureListener).onLongPressNothingSelected(e));

        }

        return false;
    }

    /**
     * Add markers to the list of markers.
     *
     * @param items collection of Markers (raw: overrides ItemizedLayer's and takes any marker type)
     * @return true if the list of markers changed.
     */
    @Override
    public boolean addItems(Collection items) {
        boolean modified = mItemList.addAll(items);
        // Repopulates even when nothing changed, so the rendered markers always match mItemList.
        populate();

        return modified;
    }

    /**
     * Unlike addItems, this gives no hint whether anything was removed. It repopulates
     * unconditionally.
     */
    public void removeItems(Collection<? extends MarkerInterface> items) {
        mItemList.removeAll(items);
        populate();
    }
}
