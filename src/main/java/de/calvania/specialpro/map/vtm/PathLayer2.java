/*
 * A path layer, drawn red at width 8, that shows one line drawable at a time. Adding a line
 * removes the previous one, and the worker is then asked to rebuild at once.
 */
package de.calvania.specialpro.map.vtm;

import android.graphics.Color;

import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.map.Map;

final class PathLayer2 extends org.oscim.layers.vector.PathLayer
{
    PathLayer2(Map map) {
        super(map, Color.RED, 8);
    }

    public void addPoints(LineDrawable points) {

        if (mDrawable != null)
            remove(mDrawable);

        mDrawable = points;

        if (mDrawable != null)
            add(mDrawable);

        mWorker.submit(0);
    }
}
