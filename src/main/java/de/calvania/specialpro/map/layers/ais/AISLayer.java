/*
 * Shows vessel markers for the area around the visible map, fetched over HTTP as JSON and kept in
 * a map keyed by MMSI whose entries expire after the configured interval. On each load, a vessel
 * whose position or heading changed is paired with its previous marker; after the icons are built,
 * these pairs drive an animation from the old state to the new one. Bitmaps are tinted and cached
 * per shape id and rebuilt when the user scale setting changes. onCheck compares the current
 * settings with the stored copies and tells the base class what to invalidate.
 */
package de.calvania.specialpro.map.layers.ais;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.gson.stream.JsonReader;

import de.calvania.specialpro.R;
import de.calvania.specialpro.dialogs.AISDialog;
import de.calvania.specialpro.mapsim.core.CheckLayerResult;
import de.calvania.specialpro.mapsim.core.MapAdapter;
import de.calvania.specialpro.mapsim.core.MapLayer;
import de.calvania.specialpro.mapsim.core.MarkerLayerAdapter;
import de.calvania.specialpro.mapsim.map.BoundingBox;
import de.calvania.specialpro.mapsim.map.MapInfo;
import de.calvania.specialpro.mapsim.map.MapPosition;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.ais.AISMarker;
import de.calvania.specialpro.models.ais.AISUtils;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.map.Pair;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.MathUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.collections4.map.ReferenceMap;

public final class AISLayer<T extends MapIcon>
        extends MarkerLayerAdapter<AISMarker, T>
        implements TapListener<AISMarker> {

    private static final Logger log = Logger.getLogger(AISLayer.class);

    private static final float IDLE_ICON_SCALE = 0.3f;
    private static final float MOVABLE_ICON_SCALE = 0.4f;

    //Magic number to load more objects
    private static final double REQUEST_RATIO = 2.6457;

    private static final int ANIM_DURATION_MILLIS = 2000;

    /**
     * Passive expiry means a vessel that is not reported again within expirationTime milliseconds
     * drops out of the layer.
     */
    private Map<Long, AISMarker> items;


    private final boolean expandMore;
    /**
     * Maps each changed vessel's previous marker to its new one, filled during a data load and
     * emptied after the icons are built.
     */
    private final Map<AISMarker, AISMarker> animate = new
            HashMap<>();

    private final Canvas canvas = new Canvas();

    private float scale;
    private int expirationTime;

    /**
     * Keyed by shape id only, so a change of user scale must clear it. A reference map with
     * default settings keeps its values softly, so entries may be reclaimed when memory runs low.
     */
    private final Map<Long, MapSymbol> cache = new ReferenceMap<>();

    private Drawable movableDrawable;
    private Drawable idleDrawable;


    public AISLayer(final MapAdapter<? extends View, T, ? extends
            MapPath> mapAdapter) {
        super(mapAdapter, 6);
        this.expandMore = !(mapAdapter instanceof de.calvania.specialpro
                .map.mapsforge.MapAdapter);
        this.scale = Settings.getInstance().getAISUserScale();
        this.expirationTime = Settings.getInstance().getAISInterval();
        items = new PassiveExpiringMap<>(expirationTime);
        log.info("Scale: %.2f, expiration: %d", this.scale,
                this.expirationTime);
    }

    /**
     * Sends the expanded bounding box as the latitude and longitude range of the query, with a ten
     * second connect timeout. Every vessel in the reply replaces its earlier entry, and the result
     * is the whole expiring map. On an I/O failure, only the markers that have not yet expired are
     * returned.
     */
    @Override
    protected void onLoadData(final Collection<AISMarker> outputData, final
    MapPosition mapPosition) {

        BoundingBox boundingBox = mapPosition.getBoundingBox();
        boundingBox.expand(REQUEST_RATIO);

        //Expand more for non-mapsforge adapters
        if (expandMore) {
            // The box is copied before the second expansion, so the first expansion is not applied
            // a second time to the same object.
            boundingBox = new BoundingBox(boundingBox);
            boundingBox.expand(1.2);
        }

        String url = "https://ais-nautic.de/getAisApp?latmin=" + boundingBox.ymin
                + "&lonmin=" + boundingBox.xmin
                + "&latmax=" + boundingBox.ymax
                + "&lonmax=" + boundingBox.xmax;

        final Call call = new OkHttpClient.Builder().connectTimeout(10000L,
                TimeUnit.MILLISECONDS).build().newCall
                (new Request.Builder().url(url).build());

        Response response = null;
        try {
            response = call.execute();

            JsonReader reader = new JsonReader(response.body().charStream());

            for (AISMarker newMarker : AISUtils.markersFromJson(reader)) {
                AISMarker oldMarker = items.put(newMarker.getMMSI(),
                        newMarker);
                // Only vessels that were already known can be animated; new vessels simply appear.
                if (oldMarker != null) {
                    if (!MathUtils.positionEquals(oldMarker.getPosition(),
                            newMarker.getPosition())
                            || oldMarker.compass() != newMarker.compass()) {
                        animate.put(oldMarker, newMarker);
                        continue;
                    }
                }
            }

        } catch (IOException e) {
            log.debug("Failed to load AIS Objects: %s", e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }

        // Reading the values of a passive expiring map first removes expired entries.
        outputData.addAll(items.values());
    }

    @Override
    protected MapSymbol onLoadSymbol(final AISMarker ais) {
        return loadSymbol(ais.shapeId(), ais.scale(), ais.getColor(),
                ais.compass(), ais.movingSymbol());
    }

    @Override
    protected void onLoadCompleted(final Map<AISMarker, T> markerItemMap) {

        // The pairs are cleared after every load, so a change is animated at most once.
        if (!animate.isEmpty()) {
            launchAnimation(animate, markerItemMap);
        }

        animate.clear();
    }


    @Override
    protected void onLoadResources() {

        // Drawables are created only when missing; onFreeResources and a scale change reset them
        // to null, so the next load rebuilds them at the current scale.
        if (movableDrawable == null) {
            movableDrawable = factory.createDrawable(R.drawable.boat_marker);
        }

        if (idleDrawable == null) {
            idleDrawable = factory.createDrawable(R.drawable.boat_marker_idle);
        }
    }

    @Override
    protected void onFreeResources() {
        cache.clear();
        movableDrawable = null;
        idleDrawable = null;
        items.clear();
    }

    @Override
    protected void onCheck(CheckLayerResult result) {
        final Settings settings = Settings.getInstance();

        if (settings.getAISInterval() != this.expirationTime) {
            this.expirationTime = settings.getAISInterval();
            // A new map is needed because the expiry time is fixed when the map is built; the
            // known vessels are dropped, and a data reload is requested.
            items = new PassiveExpiringMap<>(expirationTime);
            result.invalidateData();
        }

        if (this.scale != settings.getAISUserScale()) {
            this.scale = settings.getAISUserScale();
            cache.clear();
            movableDrawable = null;
            idleDrawable = null;
            result.invalidateIcons();
        }
    }

    @Override
    protected boolean isLayerEnabled() {
        return Settings.getInstance().isAISLayerEnabled();
    }

    @Override
    protected boolean isLayerVisible(final MapInfo mapInfo) {
        return mapInfo.getZoomLevel() >= 10;
    }

    /**
     * A reload is only triggered when the new visible area reaches outside the old one; moving
     * within it keeps the loaded data.
     */
    @Override
    protected boolean isDataObsolete(final MapPosition oldPosition, final
    MapPosition mapPosition) {
        return !mapPosition.getBoundingBox()
                .inside(oldPosition.getBoundingBox());
    }

    @Override
    protected long getExpirationTimeMillis() {
        return expirationTime;
    }

    @Override
    protected T onLoadIcon(final AISMarker aisMarker, final MapSymbol
            mapSymbol) {
        return factory.createIcon(aisMarker, mapSymbol, this);
    }

    /**
     * Moving vessels use the boat drawable rotated by compass and scaled by markerScale * scale *
     * 0.4, so markerScale 1.5 with user scale 1.0 gives 0.6. Idle vessels ignore markerScale and
     * compass and use scale * 0.3. The bitmap is then tinted by multiplying it with color.
     */
    private MapSymbol loadSymbol(final Long shapeId,
                                 final float markerScale,
                                 final int color,
                                 final int compass,
                                 final boolean movingSymbol) {

        MapSymbol symbol = cache.get(shapeId);
        if (symbol == null) {

            Bitmap bitmap;
            if (movingSymbol) {
                bitmap = factory.createBitmap(movableDrawable, markerScale * scale * MOVABLE_ICON_SCALE, compass);
            } else {
                bitmap = factory.createBitmap(idleDrawable, scale * IDLE_ICON_SCALE);
            }

            canvas.setBitmap(bitmap);
            canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
            // The bitmap is detached so the shared canvas does not keep the last one.
            canvas.setBitmap(null);

            symbol = factory.createSymbol(bitmap);
            cache.put(shapeId, symbol);
        }
        return symbol;
    }

    /**
     * Moves each animated icon from its old marker's symbol and position to its new marker's,
     * using the changed pairs from the last load.
     */
    private void launchAnimation(Map<AISMarker, AISMarker> animate, final Map<AISMarker, T> newIcons) {

        final Map<T, Pair<AISMarker, AISMarker>> items = new HashMap<>();

        for (java.util.Map.Entry<AISMarker, AISMarker> entry : animate.entrySet()) {

            T icon = newIcons.get(entry.getValue());

            // A vessel without an icon after the load is skipped.
            if (icon == null) {
                continue;
            }

            AISMarker oldMarker = entry.getKey();
            items.put(icon, new Pair<>(oldMarker, entry.getValue()));

            // The icon is reset to the old state first, so the animation starts from where the
            // vessel was drawn before.
            icon.setSymbol(onLoadSymbol(oldMarker));
            icon.setPosition(oldMarker.getPosition());
        }

        if (!items.isEmpty()) {

            startAnimation(ANIM_DURATION_MILLIS, 300, new MapLayer.Animation() {

                @Override
                public void onAnimationUpdate(float progress) {

                    for (java.util.Map.Entry<T, Pair<AISMarker, AISMarker>> entry : items.entrySet()) {

                        T icon = entry.getKey();
                        Pair<AISMarker, AISMarker> pair = entry.getValue();
                        AISMarker oldShape = pair.getFirst();
                        AISMarker newShape = pair.getLast();

                        // Each frame draws an interpolated heading, and the shape id for that
                        // heading selects or creates the cached symbol for the frame.
                        int compass = MathUtils.bezierAngle(oldShape.compass(), newShape.compass(), progress);
                        long shapeId = AISUtils.calcShapeId(newShape, compass);

                        icon.setSymbol(loadSymbol(shapeId, newShape.scale(), newShape.getColor(), compass, newShape
                                .movingSymbol()));
                        icon.setPosition(MapPointImpl.of(
                                MathUtils.bezierPoint(pair.getFirst().getPosition(), pair.getLast().getPosition(),
                                        progress)));
                    }

                }
            });
        }
    }

    @Override
    public boolean onTap(final AISMarker item) {
        new AISDialog(getContext(), item).show();
        return true;
    }

    @Override
    public boolean onLongPress(final AISMarker item) {
        return false;
    }

}
