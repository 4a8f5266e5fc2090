/*
 * Shows live vessel positions on a mapsforge map, fetched as JSON over HTTP for an area around the
 * visible view. start() posts the Updater on the main-thread handler. Each Updater run either
 * waits out the refresh interval or copies the visible box, enlarges it into requestBox and
 * launches a Loader on the shared pool. The Loader parses markers into symbols stored by MMSI in
 * an expiring map and drops stale ones inside the queried area; on completion it rebuilds the draw
 * snapshot and reposts the Updater. draw() feeds every view change back through onMapEvent, which
 * triggers an early reload once the view leaves requestBox.
 */
package de.calvania.specialpro.layer;

import android.content.Context;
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
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.dialogs.AISDialog;
import de.calvania.specialpro.models.ais.AISMarker;
import de.calvania.specialpro.models.ais.AISUtils;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;
import de.calvania.specialpro.utils.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.oscim.core.Box;

public class AISLayer extends Layer {

    private static final Logger log = Logger.getLogger(AISLayer.class);
    private static final ExecutorService EXECUTOR = Application.getPool();

    /**
     * Passed to AISUtils.expand so the requested area is larger than the visible one, and small pans
     * stay inside it without a reload.
     */
    private static final double REQUEST_RATIO = 2.6457;
    /**
     * Extra lifetime added to the refresh interval for entries in icons: with a 60 s interval, a
     * vessel that is not re-reported disappears after 120 s.
     */
    private final int expirationDelay = 60 * 1000;

    private final Handler handler;
    /**
     * Last visible area, with longitude as x and latitude as y, compared against
     * Updater.requestBox to decide on an early reload.
     */
    private final Box bbox;
    private final Updater updater;
    /**
     * Built symbols keyed by marker shape id; ReferenceMap holds the values softly, so unused
     * symbols can be reclaimed under memory pressure.
     */
    private final Map<Long, ImageSymbol> symbolCache;

    private final Bitmap idleBitmap;
    /**
     * Reused canvas that only tints a freshly created bitmap in place.
     */
    private final Canvas cBitmap;
    /**
     * Snapshot of the icons values read by draw and onTap; it is replaced as a whole rather than
     * mutated, and is null while nothing is loaded.
     */
    private LinkedList<MapObject<AISMarker>> symbols;
    private long interval;
    /**
     * Symbols keyed by MMSI; each load re-puts every reported vessel, which restarts its
     * time-to-live.
     */
    private Map<Long, MapObject<AISMarker>> icons;
    private boolean active;
    private float scale;
    private final Drawable movingDrawable;
    private static final double IDLE_ICON_SCALE = 0.3;
    private static final double MOVABLE_ICON_SCALE = 0.4;

    public AISLayer(Context context) {
        super();
        handler = new Handler(Looper.getMainLooper());
        bbox = new Box();
        updater = new Updater();
        symbolCache = new ReferenceMap<>();
        cBitmap = new Canvas();
        symbols = new LinkedList<>();

        // Initial interval used to size the map; updateFromSettings below then applies the
        // configured one.
        interval = 60 * 1000l;
        icons = new PassiveExpiringMap<>(interval + expirationDelay);

        active = false;

        scale = Settings.getInstance().getAISUserScale();

        movingDrawable = ContextCompat.getDrawable(context, R.drawable.boat_mark);
        // The idle icon is built once, at the user scale read above; createSymbol copies it before
        // tinting.
        idleBitmap = new AndroidBitmap(GraphicTools.nativeBitmap(context, R.drawable.boat_mark_idle, IDLE_ICON_SCALE * (double) scale));

        updateFromSettings();
    }

    /**
     * Reads the interval and scale from settings. An interval change rebuilds icons with the new
     * time-to-live, wrapping the old map so loaded entries remain. Returns true only when the
     * scale changed; an interval change alone returns false.
     */
    private boolean updateFromSettings() {

        boolean updated = false;

        long i = Settings.getInstance().getAISInterval();

        if (i != interval) {
            interval = i;
            icons = new PassiveExpiringMap<>(interval + expirationDelay, icons);
            log.info("interval: " + interval);
        }

        float s = Settings.getInstance().getAISUserScale();

        if (s != scale) {
            scale = s;
            log.info("scale: " + scale);
            updated = true;
        }

        return updated;
    }

    /**
     * Runs the first Updater pass at once on the main looper; calling again while active does
     * nothing.
     */
    public void start() {
        if (!active) {
            active = true;
            handler.post(updater);
        }
    }

    /**
     * Cancels pending Updater runs and drops both the draw snapshot and the stored markers.
     */
    public void stop() {
        if (active) {
            active = false;
            handler.removeCallbacks(updater);
            unloadMap();
            icons.clear();
        }
    }

    public boolean isEnabled() {
        return active;
    }

    /**
     * Only a changed area that is no longer inside the last requested box schedules the Updater,
     * 120 ms later. run() removes queued copies of itself first, so several posts made during a
     * pan collapse into one run.
     */
    public void onMapEvent(BoundingBox box) {

        if (!active) {
            return;
        }

        Box mapBox = new Box(box.minLongitude, box.minLatitude, box.maxLongitude, box.maxLatitude);
        if (!AISUtils.equalsTo(bbox, mapBox)) {
            AISUtils.set(bbox, mapBox);

            if (!bbox.inside(updater.requestBox)) {
                handler.postDelayed(updater, 120);
            }

        }
    }

    private MapObject<AISMarker> createSymbol(AISMarker marker) {

        MapObject<AISMarker> symbol = new MapObject<>(marker);

        Long id = marker.shapeId();

        try {
            symbol.setSymbol(createSymbol(id, marker.scale(), marker.getColor(), marker.compass(), marker.movingSymbol()));
        } catch (Throwable e) {
            e.printStackTrace();
            log.error("Unable to load symbol " + marker);
        }

        return symbol;
    }

    /**
     * When the shape id is cached, the cached symbol is returned, so markers sharing an id share
     * one symbol whatever their compass or color. Otherwise a moving marker gets the boat drawable
     * rotated to its compass and scaled by 0.4 × marker scale × user scale (e.g. 0.4 × 1.5 × 1.0 =
     * 0.6). An idle one gets a mutable ARGB_8888 copy of the shared idle bitmap, so tinting never
     * alters the original.
     */
    private ImageSymbol createSymbol(Long id, float mScale, int color, int compass, boolean moving) {

        ImageSymbol symbol = symbolCache.get(id);

        if (symbol == null) {

            android.graphics.Bitmap rotateBitmap;
            AndroidBitmap bitmap;

            if (moving) {
                rotateBitmap = GraphicTools.createNativeRotatedBitmap(movingDrawable, compass, (double) MOVABLE_ICON_SCALE * (double) mScale * (double) this.scale);
                bitmap = new AndroidBitmap(rotateBitmap);


            } else {
                rotateBitmap = AndroidGraphicFactory.getBitmap(idleBitmap).copy(android.graphics.Bitmap.Config.ARGB_8888, true);

                bitmap = new AndroidBitmap(rotateBitmap);
            }

            // MULTIPLY tints the icon with the marker color; the canvas is detached afterwards so
            // it keeps no reference to the bitmap.
            cBitmap.setBitmap(AndroidGraphicFactory.getBitmap(bitmap));
            cBitmap.drawColor(color, PorterDuff.Mode.MULTIPLY);
            cBitmap.setBitmap(null);

            // The 0.5/0.5 anchor centers the icon on the vessel position.
            symbol = new ImageSymbol(bitmap, 0.5f, 0.5f);

            symbolCache.put(id, symbol);
        }

        return symbol;
    }

    /**
     * An empty icons map clears the snapshot; otherwise a fresh copy of its values becomes the
     * list that draw iterates. Does nothing once stopped.
     */
    private void updateMap() {
        if (!active) {
            return;
        }
        if (icons.isEmpty()) {
            unloadMap();
        } else {
            loadMap();
        }
    }

    private void loadMap() {
        symbols = new LinkedList<>(icons.values());
    }

    private void unloadMap() {
        symbols = null;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas, Point topLeftPoint) {

        // Every frame reports its visible area, so panning can trigger an early reload.
        onMapEvent(boundingBox);

        // The field is read once because stop() may set it to null between the check and the loop.
        LinkedList<MapObject<AISMarker>> symbols = this.symbols;
        if (symbols != null) {
            for (MapObject<AISMarker> symbol : symbols) {
                if (boundingBox.contains(symbol.getPosition()))
                    symbol.draw(canvas, topLeftPoint);
            }
        }
    }


    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {

        // Hit-tests the current snapshot; a hit opens the detail dialog on the map activity and
        // consumes the tap.
        MapObject<AISMarker> tap = MapObject.getTap(symbols, tapLatLong);
        if (tap != null) {
            new AISDialog(MapActivity.thisActivity, tap.getItem()).show();
            return true;
        }
        return false;
    }

    /**
     * Schedules and throttles requests. The started flag marks a request in flight from launch
     * until requestDone or the final failure. time holds when the last request finished, and bTime
     * together with requests feeds the rate shown by debug.
     */
    private class Updater implements Runnable {
        private final Box boundingBox = new Box();
        private final Box requestBox = new Box();
        public long time = 0l;
        private boolean started = false;
        private long bTime = 0;
        private int requests = 0;

        public void run() {

            // Drops any other queued copies so that only this run acts.
            handler.removeCallbacks(this);

            // started() claims the in-flight flag; if a request already holds it, this run does
            // nothing, and the Loader's repost takes over later.
            if (active && started()) {

                Box bBox = AISLayer.this.bbox;

                // still inside the last requested area: wait for the interval to pass
                if (time == 0L || bBox.inside(requestBox)) {

                    long elapsed = SystemClock.elapsedRealtime();
                    // Remaining wait until one interval has passed since the last completion; e.g.
                    // with a 60 s interval, last done at 100 s and now 130 s, the wait is 30 s.
                    // While time is still 0 the wait is the interval minus uptime, normally
                    // negative, so the first request goes out at once. When the view has left
                    // requestBox, this check is skipped and a request goes out immediately.
                    long wait = interval - elapsed + time;
                    if (wait > 0) {
                        // The flag is released while merely waiting, so onMapEvent can still start
                        // an early run.
                        stopped();
                        handler.postDelayed(this, wait);
                        return;
                    }
                }

                AISUtils.set(boundingBox, bBox);
                // requestBox is the visible box enlarged by REQUEST_RATIO; the Loader queries this
                // area, and later views are tested against it.
                AISUtils.set(requestBox, boundingBox);
                AISUtils.expand(requestBox, REQUEST_RATIO);

                new Loader().executeOnExecutor(EXECUTOR);
            }
        }

        /**
         * Sets the in-flight flag under a lock; returns true only to the caller that set it.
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
         * Completed requests per minute since the first one finished; under one minute the raw
         * count is returned. For example, 5 requests over 2.5 minutes gives 2.0.
         */
        float rpm() {
            if (requests == 0)
                return 0;

            double min = (double) (SystemClock.elapsedRealtime() - this.bTime) / (60 * 1000);
            if (min < 1.0)
                return requests;

            return (float) ((double) requests / min);
        }

        String debug() {

            float n = rpm();

            // A "+" marks a request in flight; the text stays empty until a request has completed.
            if (n > 0)
                return String.format(Locale.ROOT, "AIS:%.1f" + (started ? "+" : ""), n);
            else
                return "";
        }

        /**
         * Records the completion time that the next interval counts from, releases the in-flight
         * flag and counts the request.
         */
        void requestDone() {
            final long now = SystemClock.elapsedRealtime();

            if (bTime == 0)
                bTime = now;

            time = now;

            stopped();
            requests++;
        }

        void stopped() {
            synchronized (this) {
                started = false;
            }
        }
    }

    /**
     * Fetches markers for the current requestBox on the pool, updates icons, then hands control
     * back to the main thread.
     */
    private class Loader extends AsyncTask<Void, Void, Void> {
        private int tries = 0;

        @Override
        protected Void doInBackground(Void... params) {
            Box bBox = updater.requestBox;
            String urlstring = "https://ais-nautic.de/getAisApp" + paramsFromBox(bBox);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();
            Request request = new Request.Builder().url(urlstring).build();
            try {
                client.newCall(request);
                Response response = client.newCall(request).execute();

                JsonReader jsonReader = new JsonReader(response.body().charStream());

                int i = 0;
                // Each reported marker becomes a symbol stored under its MMSI, replacing the
                // previous symbol for that vessel.
                for (AISMarker marker : AISUtils.markersFromJson(jsonReader)) {
                    MapObject<AISMarker> symbol = createSymbol(marker);
                    icons.put(marker.getMMSI(), symbol); // re-putting refreshes the entry's expiration
                    i++;
                }
                log.info("loaded items: %s from %s", i, urlstring);

                response.close();

                // Only expired markers inside the queried box are removed, since the response says
                // nothing about vessels outside it.
                i = 0;
                long elapsed = SystemClock.elapsedRealtime();
                for (Iterator<Map.Entry<Long, MapObject<AISMarker>>> iterator = icons.entrySet().iterator();
                     iterator.hasNext(); ) {
                    AISMarker eMarker = iterator.next().getValue().getItem();
                    if (eMarker.expired(elapsed, interval)) {
                        if (bBox.contains(eMarker.getPosition().getLongitude(), eMarker.getPosition().getLatitude())) {
                            iterator.remove();
                            i++;
                        }
                    }
                }
                if (i > 0) {
                    log.debug("discarded %d items in bounding box", i);
                }
                updater.requestDone();
            } catch (Throwable t) {
                log.debug("Failed to load AIS Objects: %s", t.getMessage());
                // Retries up to three more times within this same background call. After that,
                // time is set 30 s back, so the next request follows after the interval minus 30
                // s, and the flag is released.
                if (tries++ < 3)
                    doInBackground();
                else {
                    updater.time = SystemClock.elapsedRealtime() - 30000L;
                    updater.stopped();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            updateMap();
            handler.post(updater);
        }

        /**
         * Builds the query string with y as latitude and x as longitude, e.g.
         * ?latmin=53.5&lonmin=9.9&latmax=53.6&lonmax=10.1.
         */
        private String paramsFromBox(Box box) {
            String params = "";
            params += "?latmin=" + String.valueOf(box.ymin);
            params += "&lonmin=" + String.valueOf(box.xmin);
            params += "&latmax=" + String.valueOf(box.ymax);
            params += "&lonmax=" + String.valueOf(box.xmax);
            return params;
        }
    }

}
