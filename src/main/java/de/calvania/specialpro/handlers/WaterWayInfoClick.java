/*
 * Click listener that asks a callback for the current waterway feature and opens a DynamicDialog
 * for it. The click is skipped when there is no feature or the dialog cannot display it.
 */
package de.calvania.specialpro.handlers;

import android.content.Context;
import android.view.View;

import de.calvania.specialpro.dialogs.DynamicDialog;
import de.calvania.specialpro.models.features.Feature;

class WaterWayInfoClick implements View.OnClickListener {

    private final WaterWayInfoCallback callback;
    private final Context context;

    public WaterWayInfoClick(Context context, WaterWayInfoCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        Feature feature = callback.getWaterWay();
        if (feature != null && DynamicDialog.canDisplayFeature(feature)) {
            new DynamicDialog(context, feature).show();
        }
    }

    /**
     * Supplies the feature at click time, so each click shows the most recent lookup.
     */
    public interface WaterWayInfoCallback {

        Feature getWaterWay();

    }
}
