/*
 * Shows bridge markers from the local database, labelled with their height. Each label is drawn
 * over a fixed or movable bridge bitmap, and the resulting symbol is cached per bridge type and
 * label so that matching bridges share one symbol. The text size follows a user scale. onCheck
 * compares that scale with the stored one and, when it changed, releases the paint, bitmaps and
 * cache and asks for the icons to be rebuilt. Tapping a marker opens a dialog for the bridge,
 * while long presses are left unhandled.
 */
package de.calvania.specialpro.map.layers.bridges;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.DynamicDialog;
import de.calvania.specialpro.mapsim.core.CheckLayerResult;
import de.calvania.specialpro.mapsim.core.MapAdapter;
import de.calvania.specialpro.mapsim.core.MarkerLayerAdapter;
import de.calvania.specialpro.mapsim.map.MapInfo;
import de.calvania.specialpro.mapsim.map.MapPosition;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.features.BridgeMark;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.preferences.Settings;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.map.ReferenceMap;

/**
 * This layer displays bridge markers.
 */
public final class BridgesLayer<T extends MapIcon> extends MarkerLayerAdapter<BridgeMark,
        T> implements TapListener<BridgeMark> {
    private static final float FONT_SIZE = 14.0f;

    /**
     * The type prefix in each key keeps a fixed and a movable bridge with the same label on
     * separate symbols.
     */
    private final Map<String, MapSymbol> cache = new ReferenceMap<>();

    private Bitmap fixedBitmap, movableBitmap;
    private Paint textPaint;
    private float scale;

    public BridgesLayer(MapAdapter<? extends View,
            T, ? extends MapPath> adapter) {
        super(adapter, 0);

        // Stored at construction so that onCheck can detect a later change of the setting.
        scale = Settings.getInstance().getBridgesUserScale();
    }

    @Override
    protected final void onLoadData(Collection<BridgeMark> data, MapPosition mapPosition) {
        data.addAll(VTMLocalDataSource.getInstance().loadBridgeMarks(null, 0.0d));
    }

    @Override
    protected MapSymbol onLoadSymbol(BridgeMark data) {
        String errorText;
        String text = data.getHeightWithUnit();

        // With no height, a movable bridge gets an empty label and a fixed bridge gets "?".
        if (text == null) {
            if (data.isMovable()) {
                errorText = "";
            } else {
                errorText = "?";
            }
        } else {
            errorText = text;
        }

        String cacheKey;

        if (data.isMovable()) {
            // Movable and fixed bridges get one cache entry per label, for example "F-?" when a
            // fixed bridge's height is unknown.
            cacheKey = "M-" + errorText;
        } else {
            cacheKey = "F-" + errorText;
        }

        MapSymbol symbol = cache.get(cacheKey);

        if (symbol == null) {
            Bitmap bitmap = data.isMovable() ? this.movableBitmap : this.fixedBitmap;

            // An empty label, which only a movable bridge without a height produces, keeps the
            // plain bitmap with no text overlay.
            if (errorText.length() != 0) {
                bitmap = factory.createTextOverlay(bitmap, errorText, textPaint);
            }

            symbol = factory.createSymbol(bitmap);
            cache.put(cacheKey, symbol);
        }

        return symbol;
    }

    @Override
    protected void onLoadResources() {
        if (this.textPaint == null) {
            this.textPaint = factory.createTextPaint(this.scale * FONT_SIZE, Color.BLACK);
        }

        if (this.fixedBitmap == null || this.movableBitmap == null) {
            // Both bitmaps are made square, with a side equal to the width of the sample label in
            // the current paint, so the markers grow with the text scale. This needs textPaint,
            // which is why the paint is created first.
            Rect sizes = factory.getTextBounds(" 88.88m ", this.textPaint);

            if (this.fixedBitmap == null) {
                this.fixedBitmap = factory.createBitmap(R.drawable.bridge, sizes.width(), sizes.width());
            }

            if (this.movableBitmap == null) {
                this.movableBitmap = factory.createBitmap(R.drawable.bridge_movable, sizes.width(), sizes.width());
            }
        }
    }

    @Override
    protected void onFreeResources() {
        this.cache.clear();
        this.textPaint = null;
        this.fixedBitmap = null;
        this.movableBitmap = null;
    }

    @Override
    protected void onCheck(CheckLayerResult checkLayerResult) {
        Settings preferences = Settings.getInstance();
        float newScale = preferences.getBridgesUserScale();

        if (newScale != this.scale) {
            this.scale = newScale;
            // Clears the paint, bitmaps and symbols built at the old scale, so the null checks in
            // onLoadResources create them again at the new scale.
            onFreeResources();

            checkLayerResult.invalidateIcons();
        }
    }

    @Override
    protected boolean isLayerEnabled() {
        return Settings.getInstance().getBridgesLayerEnabled();
    }

    @Override
    protected boolean isLayerVisible(MapInfo mapInfo) {
        // Bridges are shown only from zoom level 13 upward.
        return mapInfo.getZoomLevel() >= 13;
    }

    @Override
    protected T onLoadIcon(BridgeMark data, MapSymbol symbol) {
        // Passing this registers the layer as the icon's tap listener, which routes taps to onTap
        // and onLongPress.
        return factory.createIcon(data, symbol, this);
    }

    @Override
    public boolean onTap(BridgeMark data) {
        DynamicDialog dlg = new DynamicDialog(getContext(), FeatureUtils.loadReference(data));
        dlg.show();
        // Returning true reports the tap as handled after the dialog is shown.
        return true;
    }

    @Override
    public boolean onLongPress(BridgeMark data) {
        return false;
    }
}
