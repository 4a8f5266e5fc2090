/*
 * Shows pegel stations from a locally stored JSON file as map markers on marker layer slot 7, with
 * each marker's water-level symbol chosen from the event's status for the current boat info. Data
 * moves from the file through loadEvents (Gson), then loadData (one MarkerItem per parsed event
 * kept in icons), then start, which puts those markers on the layer. A single static instance is
 * tied to one MapInterface, and from() replaces it when a different one is passed. After markers
 * are built, a background PegelUpdater loop downloads the file again every 20 minutes through
 * UpdateTask and calls reload when the file's modification time has changed. refresh re-evaluates
 * every status and tells AutoRouteModule to add or remove a block when a station's danger flag
 * flips.
 */
package de.calvania.specialpro.modules;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.pegel.PegelEvent;
import de.calvania.specialpro.models.pegel.PegelPoint;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * This class handles all the information related to the pegel information. The status of the
 * markers is refreshed when the {@link #refresh()} method is called.
 */
public class PegelModule {

    /**
     * Resolved by getFile inside the application's files directory; the download, the
     * modification-time check and loadEvents all use this same file.
     */
    private static final String PEGEL_FILE_NAME = "PegelData.json";
    /**
     * The response body is written to the local file unchanged, so loadEvents must be able to read
     * exactly this JSON as a list of PegelEvent.
     */
    private static final String PEGEL_JSON_URL = "https://www.pegelonline.wsv.de/webservices/rest-api" +
            "/v2/stations.json?includeTimeseries=true&includeCurrentMeasurement=true";

    /**
     * Multiplied with the user's pegel scale setting, so a setting of 5 gives a symbol scale of
     * 0.5.
     */
    private static final float SCALE_FACTOR = 0.1f;

    /**
     * Volatile because the updater thread reaches it through reload(); from() replaces it and
     * unload() clears it.
     */
    private static volatile PegelModule instance;

    /**
     * We store the icons information to reestart the paints when the layer is enabled.
     */
    private final LinkedList<MarkerItem> icons = new LinkedList<>();

    /**
     * All symbols are created once, at the scale in effect when the constructor runs, so a changed
     * scale setting only shows after a new instance is built.
     */
    private final MarkerSymbol lowWaterLevelSymbol;
    private final MarkerSymbol lowDangerWaterLevelSymbol;
    private final MarkerSymbol lowCheckWaterLevelSymbol;
    private final MarkerSymbol normalWaterLevelSymbol;
    private final MarkerSymbol normalDangerWaterLevelSymbol;
    private final MarkerSymbol normalCheckWaterLevelSymbol;
    private final MarkerSymbol highWaterLevelSymbol;
    private final MarkerSymbol highDangerWaterLevelSymbol;
    private final MarkerSymbol highCheckWaterLevelSymbol;
    private final MarkerSymbol unknownWaterLevelSymbol;

    /**
     * Owns the background download loop; loadData starts it and only unload() ends it.
     */
    private final PegelUpdateThread pegelUpdater;

    /**
     * enabled says whether the markers are on layer slot 7; dataLoaded says whether loadData has
     * run, even when that run found no events.
     */
    private boolean enabled = false;
    private boolean dataLoaded = false;

    private MapInterface mapInterface;

    /**
     * Snapshot passed to PegelEvent.getStatus; it is taken here so getMarker has it during
     * loadData, and refreshStatus renews it.
     */
    private volatile Boat.BoatInfo boatInfo;

    private PegelModule(final MapInterface mapInterface) {
        this.mapInterface = mapInterface;
        this.boatInfo = mapInterface.getBoat().getUpdatedInfo();

        final Activity activity = mapInterface.getActivity();
        final double symbolScale = Settings.getInstance().getPegelUserScale() * SCALE_FACTOR;
        lowWaterLevelSymbol =
                GraphicTools.createSymbol(activity, R.drawable.waterlevel_low, symbolScale);
        lowDangerWaterLevelSymbol =
                GraphicTools.createSymbol(activity, R.drawable.waterlevel_low_danger, symbolScale);
        lowCheckWaterLevelSymbol =
                GraphicTools.createSymbol(activity, R.drawable.waterlevel_low_check, symbolScale);

        normalWaterLevelSymbol =
            GraphicTools.createSymbol(activity, R.drawable.waterlevel_ok, symbolScale);
        normalDangerWaterLevelSymbol =
            GraphicTools.createSymbol(activity, R.drawable.waterlevel_ok_danger, symbolScale);
        normalCheckWaterLevelSymbol =
            GraphicTools.createSymbol(activity, R.drawable.waterlevel_ok_check, symbolScale);

        highWaterLevelSymbol =
            GraphicTools.createSymbol(activity, R.drawable.waterlevel_high, symbolScale);
        highDangerWaterLevelSymbol =
            GraphicTools.createSymbol(activity, R.drawable.waterlevel_high_danger, symbolScale);
        highCheckWaterLevelSymbol =
            GraphicTools.createSymbol(activity, R.drawable.waterlevel_high_check, symbolScale);

        unknownWaterLevelSymbol =
                GraphicTools.createSymbol(activity, R.drawable.waterlevel_unknown, symbolScale);

        // Built but not started; loadData starts it only after events were read.
        pegelUpdater = new PegelUpdateThread();
    }

    /**
     * Refresh the module status information. When this method is called this means that some of the
     * information data change and we need to check it again.
     */
    public static void refresh() {
        // A no-op while the layer is hidden, and start() does not recompute statuses, so markers
        // may show their last computed symbol when shown again.
        if (instance == null || !instance.enabled)
            return;

        instance.refreshStatus();
    }

    public static void reload() {

        if (instance == null)
            return;
        // Read before stop(), because stop() clears enabled and the layer would otherwise stay
        // empty after the rebuild.
        final boolean enabled = instance.enabled;
        if (enabled)
            instance.stop();

        // unloadData() clears the icons. loadData() then reads the file again and builds new
        // markers; the updater keeps its loop (it calls reload() itself).
        instance.unloadData();
        instance.loadData();

        if (enabled)
            instance.start();
    }

    public static boolean isActive() {
        return de.calvania.specialpro.utils.Module.PEGEL.isAvailable();
    }

    public static boolean isRunning() {
        return instance != null && instance.enabled;
    }

    /**
     * Creates or rebinds the instance for its side effects and discards the result.
     */
    public static void load(final MapInterface mi) {
        from(mi);
    }

    /**
     * Returns the shared instance, creating it and loading the file on first use. For a different
     * MapInterface, the old instance is unloaded, which also ends its updater loop, and a new one
     * is built. The new instance is started only if the old one was enabled.
     */
    public static PegelModule from(final MapInterface mi) {

        if (instance == null) {
            instance = new PegelModule(mi);
            instance.loadData();
        } else if (instance.mapInterface != mi) {
            final boolean enabled = instance.enabled;
            unload();
            instance = new PegelModule(mi);
            instance.loadData();
            if (enabled)
                instance.start();
        }
        return instance;
    }

    public static boolean isLoaded() {
        return instance != null;
    }

    /**
     * Takes the markers off the layer, wakes the updater so its loop exits, and drops the
     * instance, so the next from() reads the file again.
     */
    public static void unload() {
        if (instance == null)
            return;
        instance.stop();
        instance.pegelUpdater.stop();
        instance = null;
    }

    /**
     * Download the pegel file information to the default local file location. After the download is
     * finished the listener will be called.
     */
    public static void downloadPegelJson(final Activity activity, final PegelDownloadListener listener) {
        // Runs on an AsyncTask; the caller returns at once and the listener is notified later on
        // the UI thread.
        new UpdateTask(activity, listener).execute();
    }

    public static File getFile() {
        return new File(Application.getInstance().getFilesDir(), PEGEL_FILE_NAME);
    }

    /**
     * Returns -1 when no file exists yet; the updater compares this value before and after a
     * download to see whether the file was replaced.
     */
    public static long getLastFileUpdateDate() {
        final File file = getFile();
        if (file.exists()) {
            return file.lastModified();
        }
        return -1;
    }

    /**
     * Returns null when the file is missing or cannot be parsed. In that case the pegel setting is
     * switched off and saved, so the module is not reported as enabled without data.
     */
    public static LinkedList<PegelEvent> loadEvents() {
        LinkedList<PegelEvent> events = null;

        if (getFile().exists()) {
            final Gson gson = new Gson();
            final Type listType = new TypeToken<LinkedList<PegelEvent>>() {
            }.getType();
            try {
                // Any Throwable from reading or parsing is printed and sent to Crashlytics,
                // leaving events null.
                events = gson.fromJson(new FileReader(getFile()), listType);
            } catch (Throwable e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        if (events == null && Settings.getInstance().getPegelEnabled()) {
            Settings.getInstance().setPegelEnabled(false);
            Settings.getInstance().save();
        }
        return events;
    }

    /**
     * Start the pegel module and all the information associated. It will be active and running.
     */
    public void start() {
        // Idempotent; a second call while enabled does nothing.
        if (enabled)
            return;
        enabled = true;
        if (!dataLoaded)
            loadData();
        // Adds the cached markers with the symbols they had when last computed; stop() and
        // refreshStatus() clear this same slot.
        mapInterface.getMarkLayerHandler().use(7).addItems(icons);
        mapInterface.getMap().updateMap(true);
    }

    /**
     * Stop the pegel module and all the information associated. It will be inactive and not running.
     */
    public void stop() {
        if (!enabled)
            return;
        enabled = false;
        // Clears the whole layer slot, not only this module's markers.
        mapInterface.getMarkLayerHandler().use(7).removeAllItems();
        mapInterface.getMap().updateMap(true);
    }

    /**
     * Only empties the cached markers; it does not touch the layer, so callers that need the layer
     * cleared stop first, as reload does.
     */
    private void unloadData() {
        if (!dataLoaded)
            return;

        dataLoaded = false;
        Log.i("Pegel", "unloaded");

        icons.clear();
    }

    private void loadData() {
        if (dataLoaded)
            return;

        // Set before reading, so a missing file leaves dataLoaded true with no markers, and
        // start() will not try to read it again until reload().
        dataLoaded = true;

        final LinkedList<PegelEvent> events = loadEvents();
        if (events == null) {
            Log.w("Pegel", "events not loaded!");
            return;
        }
        Log.i("Pegel", "events: " + events.size());

        for (final PegelEvent event : events) {
            // Each event is parsed before getMarker asks it for its position, names and status.
            event.parse();
            final MarkerItem marker = getMarker(event);
            icons.add(marker);
        }

        // Reached only when events were read, so with no file no periodic download is started from
        // here.
        pegelUpdater.start();
    }

    /**
     * Renews the boat snapshot, then recomputes every marker's status and symbol. It clears the
     * layer and adds the markers back so the changed symbols are drawn, then redraws the map.
     */
    private void refreshStatus() {
        boatInfo = mapInterface.getBoat().getUpdatedInfo();

        mapInterface.getMarkLayerHandler().use(7).removeAllItems();
        for (final MarkerItem item : icons) {
            final PegelPoint point = (PegelPoint) item.getPoint();
            final PegelEvent event = point.getPegelEvent();

            // Read before getStatus so a change caused by the new evaluation can be detected by
            // comparing afterwards.
            final boolean wasDangerous = event.isDangerous();
            final PegelEvent.Status status = event.getStatus(boatInfo);

            // Only transitions reach AutoRouteModule: a station that turns dangerous adds a block,
            // and one that stops being dangerous removes it. Repeated refreshes with the same
            // state change nothing there.
            if (wasDangerous != event.isDangerous()) {
                if (wasDangerous) {
                /* it's not dangerous anymore */
                    AutoRouteModule.removeBlock(point);
                } else {
                /* it's dangerous now */
                    AutoRouteModule.addBlock(point);
                }
            }

            updateIcon(item, status);
        }
        mapInterface.getMarkLayerHandler().use(7).addItems(icons);
        mapInterface.getMap().updateMap(true);
    }

    private MarkerItem getMarker(final PegelEvent event) {
        final PegelEvent.Status status = event.getStatus(boatInfo);

        // The event's geo point serves as both uid and position; refreshStatus casts it back to
        // PegelPoint to reach the event, so getGeoPoint must return a PegelPoint.
        MarkerItem newMarker = new MarkerItem(event.getGeoPoint(), event.getShortName(), event.getLongName(), event.getGeoPoint());
        updateIcon(newMarker, status);

        return newMarker;
    }

    /**
     * Maps each water status to a symbol: the UNSAFE cases use the danger variant for their level.
     * UNKNOWN_UNSAFE_STATE and INACCURATE_COLLISION_WARNING share the low-danger symbol,
     * UNKNOWN_SAFE_WATER_LEVEL uses the high-check symbol, and INACCURATE_SAFE_WARNING uses the
     * normal-check symbol.
     */
    private void updateIcon(final MarkerItem item, final PegelEvent.Status status) {
        switch (status.getWaterStatus()) {
            case UNSAFE_LOW_WATER_LEVEL:
                item.setMarker(lowDangerWaterLevelSymbol);
                break;

            case SAFE_LOW_WATER_LEVEL:
                item.setMarker(lowWaterLevelSymbol);
                break;

            case UNSAFE_WATER_LEVEL:
                item.setMarker(normalDangerWaterLevelSymbol);
                break;

            case SAFE_WATER_LEVEL:
                item.setMarker(normalWaterLevelSymbol);
                break;

            case UNSAFE_HIGH_WATER_LEVEL:
                item.setMarker(highDangerWaterLevelSymbol);
                break;

            case SAFE_HIGH_WATER_LEVEL:
                item.setMarker(highWaterLevelSymbol);
                break;

            case UNKNOWN_UNSAFE_STATE:
            case INACCURATE_COLLISION_WARNING:
                item.setMarker(lowDangerWaterLevelSymbol);
                break;

            case UNKNOWN_SAFE_WATER_LEVEL:
                item.setMarker(highCheckWaterLevelSymbol);
                break;

            case INACCURATE_SAFE_WARNING:
                item.setMarker(normalCheckWaterLevelSymbol);
                break;

            default:
                Log.e("Pegel", "Invalid status " + status.getWaterStatus());
                // falls through to the unknown symbol
            case UNKNOWN_WATER_LEVEL:
                item.setMarker(unknownWaterLevelSymbol);
                break;
        }
    }

    /**
     * Called from onPostExecute on the UI thread, whether the download succeeded, failed or was
     * skipped.
     */
    public static interface PegelDownloadListener {
        public void onPegelDownloadFinished();
    }

    private static class UpdateTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Static, so every UpdateTask shares one guard: while one download runs, another task
         * returns false without downloading but still notifies its listener.
         */
        private static final Object lock = new Object();
        private static boolean downloading = false;

        private final Context context;
        private final Activity activity;
        private final PegelDownloadListener listener;

        private ProgressDialog progressDialog = null;

        UpdateTask(final Activity activity, final PegelDownloadListener listener) {
            this.context = Application.getInstance();
            this.activity = activity;
            this.listener = listener;

            // The updater passes a null activity, so background downloads show no dialog and no
            // toast.
            if (this.activity != null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(context.getString(R.string.pegel_dialog_title));
                progressDialog.setMessage(context.getString(R.string.downloading_pegel_information));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // The flag is checked and set under the lock so two tasks cannot both start a
            // download.
            synchronized (lock) {
                if (downloading)
                    return false;
                downloading = true;
            }

            boolean success = false;

            try {
                final File file = getFile();
                final File tmpFile = new File(file.getPath() + ".tmp");
                // 10 s connect timeout and 120 s read timeout. The result is written to a temporary
                // file and then moved over the existing file.
                FileUtils.copyURLToFile(new URL(PEGEL_JSON_URL), tmpFile, 10000, 120000);
                // The result of the rename is the success value; if the copy throws or the rename
                // fails, the existing file stays as it was.
                success = tmpFile.renameTo(file);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }

            // Cleared so the next task may download again.
            synchronized (lock) {
                if (downloading)
                    downloading = false;
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null)
                progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (progressDialog != null) {
                // Dismissed only while the activity is still alive, so a finishing activity is not
                // touched.
                if (progressDialog.isShowing() && activity != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }

            // The toast needs both a successful result and an activity.
            if (result && activity != null) {
                Toast.makeText(activity, R.string.pegel_information_downloaded, Toast.LENGTH_LONG).show();
            }

            if (listener != null)
                listener.onPegelDownloadFinished();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Replaces the dialog's message with the first progress string.
            if (progressDialog != null) {
                progressDialog.setMessage(progress[0]);
            }
        }
    }

    /**
     * Download loop run on an AsynchronousTask thread, and the listener for its own downloads.
     */
    private static class PegelUpdater implements AsynchronousTask.CallBack, PegelDownloadListener {

        /**
         * 20 × 60 × 1000 = 1,200,000 ms, so one download round every 20 minutes unless woken
         * earlier.
         */
        private static final int UPDATE_DELAY_MS = 20 * 60 * 1000;

        private boolean running;
        private long lastUpdateDate;

        /**
         * Takes the monitor that doInBackground releases while waiting; notify wakes that wait so
         * the loop sees running false and exits without waiting out the delay.
         */
        public void stop() {
            synchronized (this) {
                this.running = false;
                notify();
            }
        }

        /**
         * The timestamp was recorded just before the download, so an unchanged file, including a
         * skipped or failed download, causes no rebuild.
         */
        @Override
        public void onPegelDownloadFinished() {
            /*
             * Only reload when the modification date of the file has changed:
             */
            if (lastUpdateDate != getLastFileUpdateDate()) {
                // reload() rebuilds the markers; this loop goes on with its next round.
                reload();
            }
        }

        @Override
        public void doInBackground() {
            Log.d("Pegel", "updating pegel updater");
            // The monitor is held for the whole loop; wait() releases it, which lets stop() get
            // in.
            synchronized (this) {
                running = true;
                while (running) {
                    // Recorded before starting the download so onPegelDownloadFinished can tell
                    // whether the file changed.
                    lastUpdateDate = getLastFileUpdateDate();
                    // The download runs asynchronously, so the wait below starts at once and does
                    // not depend on its result.
                    PegelModule.downloadPegelJson(null, this);
                    try {
                        this.wait(UPDATE_DELAY_MS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Couples the updater with the AsynchronousTask that runs it; start runs the loop, and stop
     * ends it through the updater's monitor.
     */
    private static class PegelUpdateThread {

        private final PegelUpdater task;
        private final AsynchronousTask thread;

        public PegelUpdateThread() {
            task = new PegelUpdater();
            thread = new AsynchronousTask(task);
        }

        void start() {
            thread.start();
        }

        void stop() {
            task.stop();
        }
    }
}
