/*
 * A vector layer that can drop all its drawables at once; PathUpdater follows each clear with
 * update.
 */
package de.calvania.specialpro.map.vtm;

import org.oscim.layers.vector.VectorLayer;
import org.oscim.map.Map;

final class PathLayer extends VectorLayer {

    PathLayer(Map map) {
        super(map);
    }

    public final void clear() {
        mDrawables.clear();
    }
}
