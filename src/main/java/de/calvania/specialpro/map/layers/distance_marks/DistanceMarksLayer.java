/*
 * Shows distance marks from the local database as text labels. The symbols are cached per
 * kilometre value and drawn with a text paint that is created when resources load. With the
 * mapsforge adapter, onFilterData can limit the marks to a configured range around the current
 * location. Any other adapter gets a range of 0, which lets every mark through. A change in night
 * mode discards the paint and the cache and rebuilds the icons, so the labels are drawn again with
 * a newly created paint.
 */
package de.calvania.specialpro.map.layers.distance_marks;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.mapsim.core.CheckLayerResult;
import de.calvania.specialpro.mapsim.core.MapAdapter;
import de.calvania.specialpro.mapsim.core.MarkerLayerAdapter;
import de.calvania.specialpro.mapsim.factory.SymbolFactory;
import de.calvania.specialpro.mapsim.map.MapInfo;
import de.calvania.specialpro.mapsim.map.MapPosition;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.MathUtils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.map.ReferenceMap;

/**
 * Displays distance markers on the map.
 */
public final class DistanceMarksLayer<T extends MapIcon> extends MarkerLayerAdapter<DistanceMark, T> {
    /**
     * Keyed by kilometre value, so marks with the same value share one symbol.
     */
    private final Map<Integer, MapSymbol> cache = new ReferenceMap<>();

    private int rangeInMeters;
    private Paint paint;
    private boolean nightModeEnabled;

    public DistanceMarksLayer(MapAdapter<? extends View,
            T, ? extends MapPath> adapter) {
        super(adapter, 72);

        Settings preferences = Settings.getInstance();

        // Fully qualified because a different MapAdapter type is imported; only this adapter type
        // reads a display range from the settings.
        if (adapter instanceof de.calvania.specialpro.map.mapsforge.MapAdapter) {
            rangeInMeters = preferences.getDistanceMarksDisplayDistance(getContext());
        } else {
            rangeInMeters = 0;
        }

        nightModeEnabled = preferences.getNightModeEnabled();
    }

    @Override
    protected void onLoadData(Collection<DistanceMark> data, MapPosition mapPosition) {
        data.addAll(VTMLocalDataSource.getInstance().loadDistanceMarks(null, 0.0d));
    }

    @Override
    protected MapSymbol onLoadSymbol(DistanceMark data) {
        Integer key = data.getKilometerValue();
        MapSymbol symbol = cache.get(key);

        if (symbol == null) {
            String label = FeatureUtils.getDistanceMarkName(getContext(), data);
            Bitmap bitmap = factory.createBitmap(label, paint);
            // The offsets passed are -24 converted for screen density and half the bitmap's
            // height, for example 20 for a 40-pixel-high label.
            symbol = factory.createSymbol(bitmap, SymbolFactory.getDensityPixels(-24),
                    bitmap.getHeight() / 2);
            cache.put(key, symbol);
        }

        return symbol;
    }

    @Override
    protected void onLoadResources() {
        if (paint == null) {
            paint = factory.createTextPaint(12.0f,
                    ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        }
    }

    @Override
    protected void onFreeResources() {
        paint = null;
        cache.clear();
    }

    @Override
    protected void onCheck(CheckLayerResult checkLayerResult) {
        Settings preferences = Settings.getInstance();
        boolean newNightModeEnabled = preferences.getNightModeEnabled();

        if (newNightModeEnabled != nightModeEnabled) {
            nightModeEnabled = newNightModeEnabled;
            // Only the paint and cache are reset; on the next resource load, onLoadResources finds
            // the paint null and creates a new one.
            paint = null;
            cache.clear();
            checkLayerResult.invalidateIcons();
        }
    }

    @Override
    protected void onFilterData(Collection<DistanceMark> source,
                                Collection<DistanceMark> target, Location location) {
        // A range of 0 or less turns filtering off. With a range of 5000, a mark exactly 5000 m
        // away is kept and one 5001 m away is dropped.
        if (rangeInMeters > 0) {
            for (DistanceMark mark : source) {
                if (MathUtils.distanceInMeters(mark.getPosition(), location)
                        <= rangeInMeters) {
                    target.add(mark);
                }
            }
        } else {
            target.addAll(source);
        }
    }

    @Override
    protected boolean isLayerEnabled() {
        return Settings.getInstance().getDistanceMarksEnabled();
    }

    @Override
    protected boolean isLayerVisible(MapInfo mapInfo) {
        // Distance marks are shown only from zoom level 12 upward.
        return mapInfo.getZoomLevel() >= 12;
    }

    @Override
    protected T onLoadIcon(DistanceMark data, MapSymbol symbol) {
        return factory.createIcon(data, symbol);
    }
}
