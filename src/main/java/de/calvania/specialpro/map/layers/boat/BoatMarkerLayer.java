/*
 * Shows a single boat marker that moves with each location change. onLoadData refreshes the shared
 * BoatMark and hands it over as the only item. onLoadSymbol draws the marker bitmap rotated to the
 * bearing snapped to 5 degrees and caches one symbol per angle. On a location change, the old
 * position and bearing are captured before the mark is updated. If either one changed, a
 * one-second animation interpolates both and swaps in the symbol for each intermediate angle.
 */
package de.calvania.specialpro.map.layers.boat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import de.calvania.specialpro.R;
import de.calvania.specialpro.mapsim.core.CheckLayerResult;
import de.calvania.specialpro.mapsim.core.MapAdapter;
import de.calvania.specialpro.mapsim.core.MapLayer;
import de.calvania.specialpro.mapsim.core.MarkerLayerAdapter;
import de.calvania.specialpro.mapsim.map.MapPosition;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.utils.MathUtils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.map.ReferenceMap;

/**
 * This layer displays a boat marker that simulates the boat movement on the map. The layer
 * is updated whenever a new location change is triggered.
 * This layer will update the boat marker's position in an animation and set the boat marker's
 * bearing according to the boat's heading.
 */
public final class BoatMarkerLayer<T extends MapIcon> extends MarkerLayerAdapter<BoatMark, T> {
    private static final long ANIM_DURATION_MILLIS = 1000L;

    /**
     * Keyed by bearing; ReferenceMap's default hard keys and soft values let symbols be reclaimed
     * under memory pressure, after which they are drawn again on the next lookup.
     */
    private final Map<Integer, MapSymbol> cache = new ReferenceMap<>();
    private final BoatMark boatMark = new BoatMark();

    private Drawable boatDrawable;

    public BoatMarkerLayer(MapAdapter<? extends View,
            T, ? extends MapPath> adapter) {
        super(adapter, 24);
    }

    @Override
    protected void onLoadData(Collection<BoatMark> data, MapPosition mapPosition) {
        boatMark.updateLocation(mapPosition.getLocation());
        data.add(boatMark);
    }

    @Override
    protected MapSymbol onLoadSymbol(BoatMark data) {
        return loadSymbol(data.getMarkBearing());
    }

    private MapSymbol loadSymbol(Integer markBearing) {
        MapSymbol symbol = cache.get(markBearing);

        if (symbol == null) {
            // Relies on onLoadResources having set boatDrawable.
            Bitmap bitmap = factory.createBitmap(boatDrawable, 1.0f, markBearing);
            symbol = factory.createSymbol(bitmap, false);
            cache.put(markBearing, symbol);
        }

        return symbol;
    }

    @Override
    protected void onLoadResources() {
        if (boatDrawable == null) {
            // Loaded once; onFreeResources clears it so that the next resource load creates it
            // again.
            boatDrawable = factory.createDrawable(R.mipmap.ic_boat_marker);
        }
    }

    @Override
    protected void onFreeResources() {
        boatDrawable = null;
        // The cached symbols were drawn from the released drawable, so they are dropped along with
        // it.
        cache.clear();
    }

    @Override
    protected void onLocationChanged(Location location, final CheckLayerResult checkLayerResult) {
        // These three values must be read before updateLocation, which overwrites the mark's
        // position and bearing that the animation starts from.
        final int bearing = boatMark.getMarkBearing();
        final MapIcon marker = getIcon(boatMark);
        final MapPoint position = boatMark.getPosition();

        boatMark.updateLocation(location);

        if (marker == null) {
            // No icon exists yet, so nothing can be animated; instead the icons are rebuilt, which
            // creates one at the new position.
            checkLayerResult.invalidateIcons();
        } else {
            final MapPoint newPosition = boatMark.getPosition();
            final int newBearing = boatMark.getMarkBearing();

            if (bearing != newBearing
                    || !MathUtils.positionEquals(position, newPosition)) {
                // start animation to new position
                startAnimation(ANIM_DURATION_MILLIS, new MapLayer.Animation() {
                    @Override
                    public void onAnimationUpdate(float factor) {
                        marker.setPosition(MapPointImpl.of(MathUtils.bezierPoint(position, newPosition, factor)));
                        // Each intermediate angle goes through the same cache, so later animations
                        // over the same angles reuse symbols that were already drawn.
                        marker.setSymbol(loadSymbol(MathUtils.bezierAngle(bearing, newBearing, factor)));
                    }
                });
            }
        }
    }

    public BoatMark getBoatMark() {
        return boatMark;
    }
}
