/*
 * Base for marker layers whose data depends on the user's position. Subclasses load with a
 * Location, decide per item whether it shows, and decide per load time whether the data is stale.
 */
package de.calvania.specialpro.layers_vtm;

import android.content.Context;
import android.location.Location;

import de.calvania.specialpro.handlers.MapInterface;

import java.util.Collection;
import java.util.List;

import org.oscim.layers.marker.MarkerItem;

abstract class DynamicVTMLayer<DataType> extends VTMLayer<DataType> {

    DynamicVTMLayer(MapInterface mapInterface) {
        super(mapInterface);
    }

    protected abstract void onLoadData(Context context, List<DataType> storage, Location userPosition);

    abstract void onReplaceSymbols(MapInterface mapInterface, List<MarkerItem> markerItems);

    /**
     * Final and empty, so the position-free load path adds nothing; data arrives only through the
     * Location overload.
     */
    @Override
    protected final void onLoadData(Context context, List<DataType> storage) {

        //autoload disabled
    }

    abstract boolean isVisible(DataType item, Location userPosition);

    /**
     * @return <b>true</b> if given <u>loadedTime</u> was determined too long ago or can't be determined
     */
    abstract boolean isDataObsolete(double loadedTimeMillis);

    /**
     * Asks whether data loaded at the largest possible time is still obsolete; true means the
     * subclass treats any load time as stale.
     */
    final boolean isDataDynamic(){
        return isDataObsolete(Double.MAX_VALUE);
    }

    /**
     * Appends, in input order, only the items that isVisible accepts; storage is not cleared
     * first.
     */
    final void onGetVisibleObjects(Collection<DataType> dataInView, Collection<DataType> storage, Location userPosition) {

        for (DataType t :
                dataInView) {

            if (!isVisible(t, userPosition))
                continue;

            storage.add(t);
        }
    }
}
