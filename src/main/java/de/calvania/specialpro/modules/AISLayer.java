/*
 * Keeps one layer of vessel markers on the map. The markers are fetched over HTTP for an area
 * around the visible viewport and refreshed on a timer, or sooner when the view leaves the last
 * requested area. Map position events record the viewport box and post the Updater on the main
 * thread. The Updater decides whether a load is due and launches a Loader on the shared pool; its
 * started flag makes a run that finds a load in flight do nothing. The Loader parses markers into
 * the expiring icons map keyed by MMSI, and its main-thread completion redraws marker layer 16,
 * reposts the Updater and animates vessels that moved. Callers get the singleton through from(),
 * which rebuilds it when the map interface or icon scale changes.
 */
package de.calvania.specialpro.modules;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.gson.stream.JsonReader;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.ais.AISMarker;
import de.calvania.specialpro.models.ais.AISUtils;
import de.calvania.specialpro.models.map.Pair;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.MathUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class AISLayer implements Map.UpdateListener {
    private static final Logger log = Logger.getLogger(de.calvania.specialpro.layer.AISLayer.class);
    private static final ExecutorService EXECUTOR = Application.getPool();
    private static AISLayer instance = null;

    /**
     * Moving icons are scaled by this times the marker's own scale times the user scale; with user
     * scale 1.5 and marker scale 1 the factor is 0.6.
     */
    private final static double MOVABLE_ICON_SCALE = 0.4d;
    /**
     * Idle icons use only this times the user scale, applied once when the idle bitmap is built;
     * the marker's own scale is not applied to them.
     */
    private final static double IDLE_ICON_SCALE = 0.3d;
    /**
     * Factor handed to AISUtils.expand to turn the viewport box into the larger area that is
     * actually requested.
     */
    private final static double REQUEST_RATIO = 2.6457d;
    /**
     * Extra lifetime in ms beyond the refresh interval, so with the default interval an entry
     * survives 120000 ms without being refreshed.
     */
    private final int expirationDelay = 60000;
    private final Handler handler;
    private final Box boundingBox;
    private final Updater updater;
    /**
     * Default ReferenceMap holds keys hard and values softly, so cached symbols may be reclaimed
     * under memory pressure and then rebuilt on demand.
     */
    private final java.util.Map<Long, MarkerSymbol> symbolCache;
    private final Drawable movingDrawable;
    private final Bitmap idleBitmap;
    /**
     * Single canvas reused for tinting every icon; only the synchronized createSymbol touches it.
     */
    private final Canvas canvas;
    private long interval = 60000; //ms
    /**
     * Commons PassiveExpiringMap drops each entry a fixed time after it was put, so vessels that
     * stop being reported vanish without explicit removal.
     */
    private java.util.Map<Long, MarkerItem> icons = new PassiveExpiringMap<>(interval + expirationDelay);
    private float scale;
    private boolean enabled = false;
    private MapInterface mapInterface;

    private AISLayer(MapInterface mapInterface) {
        handler = new Handler(Looper.getMainLooper());
        boundingBox = new Box();
        updater = new Updater();
        symbolCache = new ReferenceMap<>();
        canvas = new Canvas();
        this.mapInterface = mapInterface;
        scale = Settings.getInstance().getAISUserScale();
        movingDrawable = ContextCompat.getDrawable(mapInterface.getContext(), R.drawable.boat_mark);
        // Built once with the scale current at construction, which is why a scale change forces
        // from() to create a new instance.
        android.graphics.Bitmap b = GraphicTools.nativeBitmap(mapInterface.getContext(), R.drawable.boat_mark_idle, scale * IDLE_ICON_SCALE);
        idleBitmap = new AndroidBitmap(b);
        // Scale was just read from Settings, so this call only adopts a changed interval and its
        // result is ignored here.
        updateFromSettings();
    }

    public static boolean isRunning() {
        return instance != null && instance.enabled;
    }

    public static String debug() {
        return instance == null || !instance.enabled ? "" : instance.updater.debug();
    }

    /**
     * A different map interface or a changed user scale makes the old instance unusable: the cache
     * is cleared, the old one stopped and replaced, and it is restarted only if it was running. An
     * interval change alone is applied in place by updateFromSettings.
     */
    public static AISLayer from(MapInterface mi) {
        if (instance == null) {
            instance = new AISLayer(mi);
        } else if (instance.mapInterface != mi || instance.updateFromSettings()) {
            boolean enabled = instance.enabled;
            instance.symbolCache.clear();
            unload();
            instance = new AISLayer(mi);
            if (enabled) {
                instance.start();
            }
        }
        return instance;
    }

    public static boolean isActive() {
        return true;
    }

    public static boolean isLoaded() {
        return instance != null;
    }

    public static void unload() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    /**
     * Returns true only when the scale changed, because only that invalidates bitmaps already
     * built.
     */
    private boolean updateFromSettings() {
        // also called once in the constructor
        boolean rescaleSymbols = false;
        long interval = Settings.getInstance().getAISInterval();
        if (interval != this.interval) {
            this.interval = interval;
            // The current map is passed in so existing entries are kept under the new
            // time-to-live.
            icons = new PassiveExpiringMap<>(this.interval + expirationDelay, icons);
            log.info("interval: " + this.interval);
        }
        float scale = Settings.getInstance().getAISUserScale();
        if (scale != this.scale) {
            this.scale = scale;
            log.info("scale: " + this.scale);
            rescaleSymbols = true;
        }
        return rescaleSymbols;
    }

    /**
     * Posts the Updater at once and then listens for position changes; repeated calls while
     * enabled do nothing.
     */
    public void start() {
        if (!enabled) {
            enabled = true;
            handler.post(updater);
            mapInterface.getMap().events.bind(this);
        }
    }

    /**
     * Unbinding and removing pending posts stops new loads; a Loader already running may still
     * post the Updater, but run exits because enabled is false.
     */
    public void stop() {
        if (enabled) {
            enabled = false;
            mapInterface.getMap().events.unbind(this);
            handler.removeCallbacks(updater);
            unloadMap();
            icons.clear();
        }
    }

    /**
     * The box is taken with no extra margin, and posting with a 120 ms delay lets a burst of moves
     * collapse, since the first run removes the other pending posts.
     */
    @Override
    public void onMapEvent(Event event, MapPosition mapPosition) {
        if (enabled && event == Map.POSITION_EVENT) {
            mapInterface.getMap().viewport().getBBox(boundingBox, 0);
            boundingBox.map2mercator();
            handler.postDelayed(updater, 120);
        }
    }

    /**
     * The AISMarker is stored as the item's uid, which later code casts back to compare positions
     * and check expiry. If the symbol fails to build, the item is still returned without a set
     * marker.
     */
    private MarkerItem createSymbol(AISMarker ais) {
        MarkerItem marker = new MarkerItem(ais, "", "",
                new GeoPoint(ais.getPosition().getLatitude(), ais.getPosition().getLongitude()));
        Long shapeId = ais.shapeId();
        try {
            marker.setMarker(createSymbol(shapeId, ais.scale(), ais.getColor(), ais.compass(), ais.movingSymbol()));
        } catch (Throwable t) {
            t.printStackTrace();
            log.error("Unable to load symbol " + ais);
        }
        return marker;
    }

    /**
     * Synchronized because both the background Loader and the main-thread animation call it, and
     * both share the canvas and cache. A cache hit ignores every argument but shapeId, so the id
     * must tell apart all symbols that should look different.
     */
    private synchronized MarkerSymbol createSymbol(Long shapeId, float scale, int color, int compass, boolean movingSymbol) {
        MarkerSymbol symbol = symbolCache.get(shapeId);
        if (symbol == null) {
            Bitmap aisIcon;
            if (movingSymbol) {
                aisIcon = GraphicTools.createRotatedBitmap(movingDrawable, compass, MOVABLE_ICON_SCALE * scale * this.scale);
            } else {
                // A mutable ARGB_8888 copy is tinted so the shared idle bitmap is never changed.
                aisIcon = new AndroidBitmap(AndroidGraphics.getBitmap(idleBitmap).copy(android.graphics.Bitmap.Config.ARGB_8888, true));
            }

            // Tint the icon with the marker color
            canvas.setBitmap(AndroidGraphics.getBitmap(aisIcon));
            // MULTIPLY scales every pixel by the marker color, so white parts take the color and
            // transparent parts stay clear.
            canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
            canvas.setBitmap(null);
            symbol = new MarkerSymbol(aisIcon, MarkerSymbol.HotspotPlace.CENTER, false);
            symbolCache.put(shapeId, symbol);
        }
        return symbol;
    }

    /**
     * An empty map hides the layer; otherwise the layer is cleared and refilled from icons so
     * removed or expired vessels disappear.
     */
    private void updateMap() {
        if (enabled) {
            if (icons.isEmpty()) {
                unloadMap();
            } else {
                mapInterface.getMarkLayerHandler().use(16).removeAllItems(false);
                loadMap();
            }
        }
    }

    private void loadMap() {
        log.info("display markers: %d", icons.size());
        mapInterface.getMarkLayerHandler().use(16).addItems(icons.values());
        mapInterface.getMap().updateMap(true);
    }

    private void unloadMap() {
        log.info("hide markers");
        mapInterface.getMarkLayerHandler().use(16).removeAllItems();
        mapInterface.getMap().updateMap(true);
    }

    /**
     * Repopulates layer 16 after markers changed in place, used on every animation frame.
     */
    private void refreshUI() {
        mapInterface.getMarkLayerHandler().use(16).populate();
        mapInterface.getMap().updateMap(true);
    }

    /**
     * One instance per request; AsyncTask runs doInBackground on the pool and onPostExecute on the
     * main thread.
     */
    private class Loader extends AsyncTask<Void, Void, Void> {
        /**
         * New items whose position changed, mapped to their old and new marker data, for the move
         * animation.
         */
        private final java.util.Map<MarkerItem, Pair<AISMarker, AISMarker>> replacedItems = new HashMap<>();
        /**
         * Counts failed attempts across the recursive retries of doInBackground.
         */
        private int retryCount = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            // requestBox is filled by the Updater just before launch and is also used for pruning
            // below.
            final Box requestBox = updater.requestBox;
            String service = "https://vessel-data.example/getAisApp";
            String url = service + paramsFromBox(requestBox);

            log.info("load: %s", url);

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try {
                client.newCall(request);
                Response response = client.newCall(request).execute();

                Iterator<AISMarker> iterator = AISUtils.markersFromJson(new JsonReader(response.body().charStream())).iterator();

                int count = 0;
                while (iterator.hasNext()) {
                    AISMarker ais = iterator.next();
                    MarkerItem item = createSymbol(ais);
                    // put returns the item previously stored for the same MMSI, which tells
                    // whether this vessel was already shown.
                    MarkerItem old = icons.put(ais.getMMSI(), item);
                    if (old != null) {
                        AISMarker old_ais = (AISMarker) old.getUid();
                        if (!MathUtils.positionEquals(old_ais.getPosition(), ais.getPosition())) {
                            // Keep the old position and symbol until the animation moves it
                            replacedItems.put(item, new Pair<>(old_ais, ais));
                            // A moved vessel first appears at its old point with its old symbol,
                            // and the animation carries it to the new one.
                            item.geoPoint = old.getPoint();
                            item.setMarker(old.getMarker());
                        }
                    }
                    ++count;
                }

                log.info("loaded items: %s", count);
                response.close(); // You must close any openned request to avoid leaking them

                //Cleaning expired data out of requested bounding box
                long now = SystemClock.elapsedRealtime();
                // Only expired entries inside the requested box are dropped; entries outside it
                // are left to the map's time-to-live.
                Iterator<java.util.Map.Entry<Long, MarkerItem>> iter = icons.entrySet().iterator();
                count = 0;
                while (iter.hasNext()) {
                    AISMarker ais = (AISMarker) iter.next().getValue().getUid();
                    if (ais.expired(now, interval) && requestBox.contains(ais.getPosition().getLongitude(), ais.getPosition().getLatitude())) {
                        iter.remove();
                        ++count;
                    }
                }
                if (count > 0) {
                    log.debug("discarded %d items in bounding box", count);
                }
               updater.requestDone();
            } catch (Throwable t) {
                t.printStackTrace();
                log.error("failed to load");
                // Failures 0, 1 and 2 retry by calling doInBackground again, up to three retries;
                // the fourth failure gives up. Items already added to replacedItems stay there.
                if (retryCount++ < 3) {
                    log.info("retring now... (retry %d)", retryCount);
                    doInBackground();
                } else {
                    // Moving the rate start 30 s back makes rpm measure over a longer span;
                    // stopped lets the next Updater run launch a load.
                    updater.bTime = SystemClock.elapsedRealtime() - 30000;
                    updater.stopped();
                }
            }
            return null;
        }

        /**
         * Runs even after a failed load, so the Updater is always reposted and the time-based
         * schedule continues.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            log.info("Total elements: %d. cache: %d", icons.size(), symbolCache.size());
            //Clear Marker Layer and reloades all data from data source
            updateMap();
            //Schedule the next update
            handler.post(updater);
            //Animation to new position
            if (!replacedItems.isEmpty()) {
                // Over 2000 ms the animated value x goes from 0 to 1 and each frame places every
                // moved marker between its old and new data.
                ValueAnimator replaceAnimation = ValueAnimator.ofFloat(0, 1).setDuration(2000);
                replaceAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float x = (float) animation.getAnimatedValue();
                        for (java.util.Map.Entry<MarkerItem, Pair<AISMarker, AISMarker>> icon : replacedItems.entrySet()) {
                            MarkerItem marker = icon.getKey();
                            Pair<AISMarker, AISMarker> aisPair = icon.getValue();
                            // The heading is interpolated as well, and each angle gets its own
                            // shape id, so cached symbols for intermediate angles are reused or
                            // created as needed.
                            int angle = MathUtils.bezierAngle(aisPair.getFirst().compass(), aisPair.getLast().compass(), x);
                            Long shapeId = AISUtils.calcShapeId(aisPair.getLast(), angle);
                            marker.setMarker(createSymbol(shapeId, aisPair.getLast().scale(), aisPair.getLast().getColor(), angle, aisPair.getLast().movingSymbol()));
                            marker.geoPoint = MathUtils.bezierPoint(aisPair.getFirst().getPosition(), aisPair.getLast().getPosition(), x);
                        }
                        refreshUI();
                    }
                });
                replaceAnimation.start();
            }
        }

        /**
         * Reads ymin as minimum latitude and xmin as minimum longitude, matching
         * contains(longitude, latitude) used for pruning.
         */
        private String paramsFromBox(Box box) {
            return "?latmin=" +
                    box.ymin + "&lonmin=" +
                    box.xmin + "&latmax=" +
                    box.ymax + "&lonmax=" +
                    box.xmax;
        }
    }

    /**
     * Decides whether a load is due and remembers when the last one succeeded and how many have
     * run.
     */
    private class Updater implements Runnable {
        private final Box boundingBox = new Box();
        private final Box requestBox = new Box();
        /**
         * Completion time of the last successful load, zero until the first; the delay to the next
         * load counts from it.
         */
        public long time = 0;
        private boolean started = false;
        /**
         * Start of the rate measurement, set by the first successful load.
         */
        private long bTime = 0;
        private int requests = 0;

        @Override
        public void run() {
            // Removes any other pending post of this runnable so one run handles them all.
            handler.removeCallbacks(this);
            // started() also claims the flag, so every path after this must reset it or launch a
            // Loader that will.
            if (!enabled || !started()) return;

            long now;
            // After a first load, leaving the requested box triggers an immediate load. Otherwise
            // the wait is interval minus time since the last load: with interval 60000 and a load
            // 45000 ms ago it waits 15000 ms. With time still zero it loads unless uptime is below
            // the interval.
            if (time != 0 && !AISLayer.this.boundingBox.inside(requestBox)) {
                log.info("Launch Box Update");
            } else {
                now = SystemClock.elapsedRealtime();
                long delay = interval - now + time;
                if (delay > 0) {
                    stopped();
                    handler.postDelayed(this, delay);
                    return;
                }
                log.info("Launch Time Update");
            }
            // Copies the current viewport into its own boxes so later map events cannot alter the
            // area this load uses.
            AISUtils.set(boundingBox, AISLayer.this.boundingBox);
            AISUtils.set(requestBox, boundingBox);
            AISUtils.expand(requestBox, REQUEST_RATIO);
            new Loader().executeOnExecutor(EXECUTOR);
        }

        /**
         * Atomic test-and-set: returns true only for the caller that flips started from false to
         * true.
         */
        boolean started() {
            synchronized (this) {
                if (!started) {
                    started = true;
                    return true;
                }
            }
            return false;
        }

        int count() {
            return requests;
        }

        /**
         * Requests per minute since bTime; within the first minute it returns the raw count. For
         * example, 5 requests over 2.5 minutes give 2.0.
         */
        float rpm() {
            if (requests == 0) return 0;

            double minutes = (SystemClock.elapsedRealtime() - bTime) / 60000d;
            if (minutes < 1) {
                return requests;
            }
            return (float) (requests / minutes);
        }

        /**
         * Formats for example "AIS:2.0+", the plus showing a load in flight; empty before any
         * successful load.
         */
        String debug() {
            float rpm = rpm();
            return rpm > 0
                    ? String.format(Locale.ROOT, "AIS:%.1f%s", rpm, started ? "+" : "")
                    : "";
        }

        /**
         * Called from the Loader thread on success: it sets the timing base, releases the started
         * flag and counts the request.
         */
        void requestDone() {
            long now = SystemClock.elapsedRealtime();
            if (bTime == 0) bTime = now;
            time = now;
            stopped();
            requests += 1;
            log.info("Requests done: %s, rpm: %.2f", count(), rpm());
        }

        /**
         * Releases the started flag so the next run can launch a load.
         */
        void stopped() {
            synchronized (this) {
                started = false;
            }
        }
    }

}
