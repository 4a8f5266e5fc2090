/*
 * A group layer that also carries the Activity it was created for, so its sublayers can reach it.
 */
package de.calvania.specialpro.layers_vtm;

import android.app.Activity;

import org.oscim.layers.GroupLayer;
import org.oscim.map.Map;

public class ModuleLayer extends GroupLayer
{
    protected final Activity activity;
    public ModuleLayer(Map map, Activity activity)
    {
        super(map);
        this.activity = activity;
    }

    public Activity getActivity()
    {
        return activity;
    }
}
