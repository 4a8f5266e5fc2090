/*
 * Runs the main map screen: it builds a mapsforge layer stack over the configured map file, wires
 * the on-screen controls, and turns each location fix from LocationOverlay into label updates, map
 * rotation, track recording and scheduled background lookups. Location fixes drive most of the
 * work: onLocationChanged posts runnables on several Handlers, and boolean "searching" or
 * "updating" flags keep each kind of work from being queued twice until it has run. Track
 * recording flows from the record button through an in-app broadcast to the receiver, then through
 * recordPoint into a Polyline, and finally into a saved Track. Creation hooks run inside
 * super.onCreate, and onResume rebuilds per-resume state such as the receiver registration, the
 * day-point dialog and the license timer. onDestroy assumes that onResume has run.
 */
package de.calvania.specialpro.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.RunnableAsyncTask.LoadNearObjectsAsyncTask;
import de.calvania.specialpro.RunnableAsyncTask.SaveRouteAsyncTask;
import de.calvania.specialpro.RunnableAsyncTask.SpeedAlertAsyncTask;
import de.calvania.specialpro.RunnableAsyncTask.UpdateNearObjectsAsyncTask;
import de.calvania.specialpro.RunnableAsyncTask.WaterWayInfoAsyncTask;
import de.calvania.specialpro.adapters.LiteTracksAdapter;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.backup.BackupUtils;
import de.calvania.specialpro.components.GaugeMeter;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.DynamicDialog;
import de.calvania.specialpro.dialogs.LicenseDialog;
import de.calvania.specialpro.dialogs.LicenseExpiredDialog;
import de.calvania.specialpro.dialogs.SendRouteDialog;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.files.LoadUtils;
import de.calvania.specialpro.layer.AISLayer;
import de.calvania.specialpro.layer.AutoRouteLayer;
import de.calvania.specialpro.layer.BaseLayer;
import de.calvania.specialpro.layer.BridgesLayer;
import de.calvania.specialpro.layer.DistanceMarksLayer;
import de.calvania.specialpro.layer.FuelStationLayer;
import de.calvania.specialpro.layer.LocationOverlay;
import de.calvania.specialpro.layer.OptimizerLayer;
import de.calvania.specialpro.layer.SignMarker;
import de.calvania.specialpro.layer.TestElwisLayer;
import de.calvania.specialpro.layer.TestPegelLayer;
import de.calvania.specialpro.layer.TestPoisLayer;
import de.calvania.specialpro.layer.TrackLayer;
import de.calvania.specialpro.mapsim.gps.GPSHandler;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.models.routes.TrackLine;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.RouteModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.test.ThreadListener;
import de.calvania.specialpro.test.VTMTrackFileBuilder;
import de.calvania.specialpro.test.TrackPainter;
import de.calvania.specialpro.tools.ImportRoutesHelper;
import de.calvania.specialpro.traccar.ClientController;
import de.calvania.specialpro.traccar.Protocol;
import de.calvania.specialpro.utils.AsyncJsonCompanyResponse;
import de.calvania.specialpro.utils.AsyncResponse;
import de.calvania.specialpro.utils.CompanyJsonDownloaderAsyncTask;
import de.calvania.specialpro.utils.CoordinatesConverter;
import de.calvania.specialpro.utils.CustomMapView;
import de.calvania.specialpro.utils.CustomMapViewerTemplate;
import de.calvania.specialpro.utils.CustomMapZoomControls;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.MyAppRater;
import de.calvania.specialpro.utils.SVGManager;
import de.calvania.specialpro.utils.fuel.FuelHandler;
import de.calvania.specialpro.utils.license.License;
import de.calvania.specialpro.utils.license.LicenseChecker;
import de.calvania.specialpro.utils.license.Response;
import de.calvania.specialprostd.utils.AdsService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.codechimp.apprater.GoogleMarket;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.MapScaleBar;
import org.mapsforge.map.scalebar.NauticalUnitAdapter;

/**
 * Map activity that also acts as the listener for location changes, background task results, track
 * list actions and license checks, so all of those callbacks land on the main thread's view of
 * this object's fields.
 */
public class MapActivity extends CustomMapViewerTemplate implements  LocationOverlay.LocationChangedListener, AsyncResponse, LiteTracksAdapter.OnLiteTrackListener, ThreadListener,  LicenseChecker.OnLicensingListener {

    private static final Logger log = Logger.getLogger(MapActivity.class);
    /**
     * Two animation frames shared by the whole process; onCreate clears the list before decoding
     * them again so repeated creations don't keep adding frames.
     */
    public static final List<Bitmap> tapFrames = new ArrayList<>();

    /**
     * Exposes the template's map view; every layer and position change in this class goes through
     * it.
     */
    public CustomMapView getMap() {
        return mapView;
    }


    /**
     * Connection settings for the position-reporting client, copied from Configuration by
     * configureTraccar; interval is in seconds and is multiplied by 1000 when a report is posted.
     */
    private boolean extended;
    private String id;
    private String address;
    private int port;
    private int interval;
    private ClientController clientController;
    private VTMLocalDataSource localDataSource;
    private TextView textSpeed;
    private TextView textSpeedLabel;
    private ImageView imageBearing;
    private TextView textBearing;
    private TextView textNorth;
    private TextView textEast;

    public View frameAlert;
    public TextView textAlert;
    private TextView textWaterWayInfo;
    private View viewNearObjects;
    private View viewRoutes;
    public ListView listNearObjects;
    public TextView textNoObjectsFound;
    private TextView textNoRoutes;
    private ImageButton buttonHideNearObjects;
    private ImageButton buttonShowNearObjects;
    private ImageButton buttonHideRoutes;
    private ImageButton buttonShowRoutes;
    private TextView openStreetMapsContributors;
    private AppCompatImageButton buttonRecord;
    private AppCompatImageButton imageSettings;
    private AppCompatButton navigationMode;
    private GaugeMeter fuelGauge;
    private FuelHandler fuelHandler;
    private ListView routeList;


    /**
     * At most one "GPS lost while recording" dialog is kept; onLocationStatusUnavailable dismisses
     * the previous one before replacing it.
     */
    AlertDialog connectivityLostDialog = null;
    /**
     * Polyline of the track being recorded, as returned by TrackPainter.addPoint; its points
     * become the saved Track when recording stops.
     */
    private Polyline paintedLine;
    private float mLastBearing = 0.0f;
    /**
     * Speed of the last fix in metres per second, as Location reports it; multiplying by 3.6 gives
     * km/h, e.g. 5 m/s gives 18 km/h.
     */
    public float mLastSpeed;
    /**
     * Stays null until the first fix arrives; that first fix triggers immediate scheduling of
     * lookups, which later fixes space out.
     */
    public Location mLastLocation;
    public int mLastZoomLevel;
    /**
     * These Handlers are created while the activity object is constructed, so they post to that
     * thread's Looper (the main thread), which lets the posted runnables touch views.
     */
    public Handler mSpeedHandler = new Handler();
    /**
     * True while a position report is pending; onLocationChanged schedules no new report until
     * updateTraccarPosition clears it.
     */
    private boolean isTraccarUpdating;
    private boolean isTraccarActive;
    private Handler mLoadSignsHandler = new Handler();
    private Handler mNearObjectsHandler = new Handler();
    private Handler mZoomUpdatedHandler = new Handler();
    public Handler mNearObjectsListViewUpdaterHandler = new Handler();
    private Handler mWaterWayInfoHandler = new Handler();

    /**
     * Each flag is set before its lookup is posted, and onLocationChanged posts nothing new while
     * it is true, so whatever finishes that lookup has to reset the flag for the next one to be
     * scheduled.
     */
    public boolean mIsSearchingForNearObjects;
    public boolean mIsSearchingForSigns;
    public boolean mIsSearchingForWaterWayInfo;

    private Configuration mConfig = Configuration.getInstance();

    /**
     * Coordinate label format toggled by tapping either label: false shows decimal degrees, true
     * shows degrees/minutes/seconds from CoordinatesConverter.
     */
    private boolean useLocationConvertion = false;

    /**
     * postNotification resets mIsShowingAlert when its dialog is dismissed, whether by the button
     * or by the 10 s timer.
     */
    public boolean mIsShowingAlert;
    public boolean mIsBlinking;
    public boolean heightAlert;
    public Set<String> showingAlertNodes = new HashSet<>();

    public List<Feature> mNearObjects;
    private List<Marker> mNearObjectsMarkers;
    /**
     * Copy-on-write list, so loops in removeMarkers and cleanAppToClose walk a snapshot and
     * changes to the list made during a loop don't throw.
     */
    public CopyOnWriteArrayList<SignMarker> mCurrentSigns;
    public Feature mWaterWay;
    /**
     * Position where near objects were last fully loaded; a new full load happens only after
     * moving 3000 m or more from here.
     */
    public Location lastLoadNearObjectsLocation;

    private Handler mUpdatePositionHandler = new Handler();
    public String password;
    private Handler mTrackRecorderHandler = new Handler();
    private boolean isRecordingTrack = false;
    /**
     * True while a recordPoint run is pending, so a burst of fixes queues only one recording step.
     */
    private boolean isRecordingPoint = false;
    /**
     * Minimum distance in metres between recorded points, read in onResume from the
     * "distanceToRecord" preference with a default of 10.
     */
    private int distanceValue;
    private AutoRouteLayer autoRouteLayer = null;
    public TestPoisLayer poisLayer = null;
    public BridgesLayer bridgesLayer = null;
    private TileRendererLayer tileRendererLayer = null;
    public TestElwisLayer elwisLayer = null;
    public LocationOverlay locationOverlayLayer = null;
    private TestPegelLayer pegelLayer = null;
    private FuelStationLayer fuelStationLayer;
    private DistanceMarksLayer distanceMarksLayer;
    public boolean shouldRecreateOnResume = false;
    private AppCompatButton changeRouteButton;

    private Handler licenseHandler = new Handler();

    /**
     * Delay in milliseconds between recording steps while a track is recorded.
     */
    public static final int POINT_RECORDING_TIME = 5000;
    public static final int CLOSING_DIALOG_TIME = 2000;

    private Animation recordBlinkAnimation;
    public Animation alertBlinking;
    private SharedPreferences preferences;
    private SharedPreferences preferencesCharter;
    private TrackPainter trackPainter;
    private LiteTracksAdapter adapter;
    boolean isBlinkingRecording;
    private int distanceToRecord;
    //Map
    public static BoundingBox mapBoundingBox;
    public static LatLong mapCenter;
    public static long mapSize;
    //Icons
    public static Bitmap redButtonBitmap = null;
    public static Bitmap blackCircle = null;
    public static Bitmap pointBitmap = null;
    public static Bitmap crossBitmap = null;
    public static Bitmap innerCircleBitmap = null;
    //Layers
    private Layers layers;
    private AISLayer aisLayer;
    /**
     * Insertion positions passed to layers.add in createLayers, not final positions. If the list
     * holds only the fuel station layer when that method starts, inserting at 0..7 pushes the fuel
     * station layer to the end, and the layers end up in the order optimizer, tiles, distance
     * marks, bridges, POIs, ELWIS, gauges, AIS, then either auto route, location, fuel station or
     * fuel station, location.
     */
    private static final int LAYER_OPTIMIZER        = 0;
    private static final int LAYER_TILE_RENDERER    = 1;
    private static final int LAYER_DISTANCE_MARKS   = 2;
    private static final int LAYER_BRIDGES          = 3;
    private static final int LAYER_POIS             = 4;
    private static final int LAYER_ELWIS            = 5;
    private static final int LAYER_PEGEL            = 6;
    private static final int LAYER_AIS              = 7;
    private static final int LAYER_AUTOROUTE        = 8;
    private static final int LAYER_LOCATION         = 9;

    /**
     * Request code shared by showConfiguration and onActivityResult.
     */
    public static final int CHANGE_CONFIGURATION = 100;

    /**
     * Static handle to the current instance, set first thing in onCreate; the async tasks launched
     * here and the DialogHandler's dialog builder use it instead of a passed-in context.
     */
    public static MapActivity thisActivity = null;

    private Company company;

    private boolean canRotate;

    /**
     * Both are rebuilt on every onResume, so triggerIconPressed works only after the first resume.
     */
    private DialogAdapter dayPointDialogAdapter;
    private DialogHandler dayPointDialogInfo;


    /**
     * Called at the end of onDestroy: it takes the sign markers off the map and cancels every
     * runnable this class posts. removeCallbacks matches by identity, so it only works because the
     * same runnable field instances that were posted are passed here. The lists are cleared
     * afterwards so no markers or features outlive the screen.
     */
    public void cleanAppToClose() {
        if (mCurrentSigns != null && mCurrentSigns.size() > 0) {
            for (Marker sign : mCurrentSigns) {
                mapView.getLayerManager().getLayers().remove(sign);
            }
        }
        getMap().destroyDrawingCache();

        licenseHandler.removeCallbacks(checkLicenseRunnable);
        mUpdatePositionHandler.removeCallbacks(updateTraccarPosition);
        mNearObjectsHandler.removeCallbacks(loadNearObjects);
        mWaterWayInfoHandler.removeCallbacks(getWaterWayInfo);
        mLoadSignsHandler.removeCallbacks(loadSigns);
        mNearObjectsListViewUpdaterHandler.removeCallbacks(updateNearObjectsList);
        mSpeedHandler.removeCallbacks(updateSpeed);
        mTrackRecorderHandler.removeCallbacks(recordPoint);

        if (mCurrentSigns != null) {
            mCurrentSigns.clear();
        }

        if (mNearObjects != null) {
            mNearObjects.clear();
        }
        if (mNearObjectsMarkers != null) {
            mNearObjectsMarkers.clear();
        }
    }

    // Launch an AsyncTask to retrieve AlertSpeed signs.
    public void launchSpeedAlertAsyncTask() {
        // Runs on the thread pool so it doesn't queue behind other AsyncTasks on the default
        // serial executor; results come back through the ThreadListener set here.
        SpeedAlertAsyncTask task = new SpeedAlertAsyncTask(thisActivity);
        task.setThreadListener(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Launch an AsyncTask to retrieve nearest features
    public void launchUpdateNearObjectsAsyncTask() {
        // Refreshes the already loaded near-object list; onLocationChanged uses it for small
        // moves, and launchLoadNearObjectsAsyncTask is used after a 3000 m move.
        new UpdateNearObjectsAsyncTask(thisActivity)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void launchLoadNearObjectsAsyncTask() {
        new LoadNearObjectsAsyncTask(thisActivity)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Launch an AsyncTask to retrieve WaterWayInfo data.
    public void launchWaterWayInfoAsyncTask() {
        // Waterway info is reported back through onWaterWayInfoChanged on the listener set here.
        WaterWayInfoAsyncTask task = new WaterWayInfoAsyncTask(thisActivity);
        task.setThreadListener(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the reporting settings and replaces any running client: the old one is stopped before
     * a new one is created and started with a login message for the device id. Because onResume
     * calls this whenever the service is active, every resume restarts the connection.
     */
    public void configureTraccar() {
        id = mConfig.getDeviceID();
        address = mConfig.getServerAddress();
        port = mConfig.getServerPort();
        interval = mConfig.getFrequency();
        extended = mConfig.getAdvancedFormat();
        Log.i("traccar", "id: " + id + " address: " + address + " port: " + port + " interval: " + " extended: " + extended);
        if (clientController != null)
            clientController.stop();
        clientController = new ClientController(this, address, port, Protocol.createLoginMessage(id));
        clientController.start();
    }

    /**
     * The button text is the only record of the current mode that the rest of this class reads
     * (onTrackBegin and the mode button compare it with the drive-mode string), so text and
     * Configuration are always changed together and then saved.
     */
    public void changeDriveMode(boolean driveMode) {
        mConfig.setDriveMode(driveMode);
        if (driveMode) {
            navigationMode.setText(getString(R.string.drive_mode_text_button));
        } else {
            navigationMode.setText(getString(R.string.plan_mode_text_button));
        }
        mConfig.save();
    }

    /**
     * Builds an indeterminate spinner that can't be cancelled by the user, so the caller must
     * dismiss it; isLoading picks the loading texts, otherwise the removal texts.
     */
    public ProgressDialog buildWaitingDialog(boolean isLoading) {
        ProgressDialog ringProgressDialog = new ProgressDialog(this);
        if (isLoading) {
            ringProgressDialog.setTitle(getString(R.string.loading_track));
            ringProgressDialog.setMessage(getString(R.string.wait_track_loaded));
        } else {
            ringProgressDialog.setTitle(getString(R.string.removig_track));
            ringProgressDialog.setMessage(getString(R.string.wait_while_track_removed));
        }

        ringProgressDialog.setIndeterminate(true);
        ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        ringProgressDialog.setCancelable(false);

        return ringProgressDialog;
    }

    /**
     * Builds the track layer off the main thread and adds it to the map on the main thread, with a
     * spinner shown in between.
     */
    public void invokeAsyncPainter(final Track track) {
        class AsyncPainter extends AsyncTask<Void, Void, TrackLayer> {

            private Track track;
            ProgressDialog ringProgressDialog;

            public AsyncPainter(Track track) {
                this.track = track;
            }

            @Override
            protected TrackLayer doInBackground(Void... voids) {
                return new TrackPainter(track, Color.RED).trackLayer;
            }

            @Override
            protected void onPreExecute() {
                ringProgressDialog = buildWaitingDialog(true);
                ringProgressDialog.show();
            }

            @Override
            protected void onPostExecute(TrackLayer layer) {
                // The new layer takes the location overlay's slot, and the overlay is re-added at
                // the end, so the track draws beneath the boat marker. For example, with the
                // overlay at index 9, the track goes to 9 and the overlay to the top. When the
                // overlay is not in the list, the track layer is not added.
                if (!getMap().getLayerManager().getLayers().contains(layer)) {
                    int locationIndex = getMap().getLayerManager().getLayers().indexOf(locationOverlayLayer);
                    if (locationIndex != -1) {
                        getMap().getLayerManager().getLayers().remove(locationIndex);
                        getMap().getLayerManager().getLayers().add(locationIndex, layer);
                        getMap().getLayerManager().getLayers().add(locationOverlayLayer);
                    }
                }
                ringProgressDialog.dismiss();
                Toast.makeText(MapActivity.this, getString(R.string.message_track_loaded, track.getName_(), track.isReversed() ? getString(R.string.reverse_track_mode) : getString(R.string.normal_track_mode)), Toast.LENGTH_SHORT).show();
            }
        }
        AsyncPainter painter = new AsyncPainter(track);
        painter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a painter for the same track only to get its track id, then removes every TrackLayer
     * on the map with that id.
     */
    public void invokeAsyncCleaner(final Track track) {
        class AsyncCleaner extends AsyncTask<Void, Void, TrackPainter> {

            ProgressDialog ringProgressDialog;
            private Track track;

            public AsyncCleaner(Track track) {
                this.track = track;
            }

            @Override
            protected void onPreExecute() {
                ringProgressDialog = buildWaitingDialog(false);
                ringProgressDialog.show();
            }

            @Override
            protected TrackPainter doInBackground(Void... voids) {
                return new TrackPainter(track, Color.RED);
            }

            @Override
            protected void onPostExecute(TrackPainter painter) {
                for (Object obj : getMap().getLayerManager().getLayers()) {
                    if (obj instanceof TrackLayer) {
                        if (painter.trackLayer.getTrackId() == ((TrackLayer) obj).getTrackId()) {
                            getMap().getLayerManager().getLayers().remove((TrackLayer) obj);
                        }
                    }
                }
                ringProgressDialog.dismiss();
                Toast.makeText(MapActivity.this, getString(R.string.track)+" "+track.getName_()+" " +getString(R.string.removed), Toast.LENGTH_SHORT).show();
            }
        }
        AsyncCleaner cleaner = new AsyncCleaner(track);
        cleaner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the bridge warning and closes it automatically after 10 000 ms. The dismiss listener
     * runs on either path, so it clears mIsShowingAlert and cancels the pending timer, which keeps
     * a manual close from being followed by a late dismiss.
     */
    public void postNotification() {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.notification_warning_title)
                .setMessage(R.string.notification_wanrning_body_bridge)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alert.show();
        Handler dismisser = new Handler();
        Runnable dismissAlert = new Runnable() {
            @Override
            public void run() {
                if (alert.isShowing()) {
                    alert.dismiss();
                }
            }
        };
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsShowingAlert = false;
                dismisser.removeCallbacks(dismissAlert);
            }
        });
        dismisser.postDelayed(dismissAlert, 10000);
    }

    //Get battery level.
    public double getBatteryLevel() {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

        // Percentage from level and scale; for example, level 45 of scale 100 gives 45.0, and
        // level 3 of scale 4 gives 75.0. The defaults of 0 and 1 give 0.0 when the extras are
        // absent.
        return (double) level * 100.0d / (double) scale;
    }

    /**
     * Saves on the thread pool and hands SaveRouteAsyncTask a runnable that adds the track to the
     * route list and shows it on the map.
     */
    public void saveTrack(Track track) {

        new SaveRouteAsyncTask(MapActivity.this, track, new Runnable() {
            @Override
            public void run() {
                adapter.addItem(track);
                adapter.showTrack(track);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    public void addTrack(Track track) {
        adapter.addItem(track);
    }

    public void showTrack(Track track) {
        adapter.showTrack(track);
    }

    /**
     * Recording starts with all tracks hidden. If the screen is in drive mode (read from the
     * button text), it switches to plan mode and says so.
     */
    public void onTrackBegin() {
        adapter.hideAllTracks();
        if (navigationMode.getText().equals(getString(R.string.drive_mode_text_button))) {
            changeDriveMode(false);
            Toast.makeText(this, R.string.navigation_mode_changed, Toast.LENGTH_LONG).show();
        }
    }

    public void onTrackEnd() {
    }

    /**
     * Loads the pressed point into the dialog rows before showing, so the dialog never opens with
     * stale values.
     */
    public void triggerIconPressed(LinePoint pressedIcon, TrackLine trackLine, boolean isAbsolute, double distanceFromStart) {
        dayPointDialogAdapter.change(pressedIcon, trackLine, isAbsolute, distanceFromStart);
        dayPointDialogInfo.show();
    }

    // Starts the ads service if it is not running yet.
    private void checkAdsUpdates() {
        // Scans the running services for the ads service's class name and starts it only when no
        // match is found.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AdsService.class.getName().equals(service.service.getClassName())) {
                isServRunning = true;
                break;
            }
        }
        if (!isServRunning) {
            startService(new Intent(this, AdsService.class));
        }
    }

    /* ---------------------- DialogAdapter --------------------- */

    private class DialogAdapter {

        private final DialogHandler dialog;

        private LinePoint pressedIcon;
        private TrackLine trackLine;
        private boolean isAbsolute;
        private double distanceFromStart;

        public DialogAdapter(DialogHandler dialog) {
            this.dialog = dialog;

            // A null value creates each row hidden. putField appends a row the first time a label
            // is used, so these calls fix the order of the rows.
            dialog.putField(getString(R.string.lbl_distance_from_start), null);
            dialog.putField(getString(R.string.lbl_distance_from_location), null);
            dialog.putField(getString(R.string.lbl_avg_speed), null);
            dialog.putField(getString(R.string.lbl_eta), null);
            dialog.putField(getString(R.string.lbl_eta_note), null);

        }

        /**
         * Stores the pressed point and recomputes at once, so the rows always match the latest
         * arguments.
         */
        public void change(LinePoint pressedIcon, TrackLine trackLine, boolean isAbsolute, double distanceFromStart) {
            this.pressedIcon = pressedIcon;
            this.trackLine = trackLine;
            this.isAbsolute = isAbsolute;
            this.distanceFromStart = distanceFromStart;

            refresh();
        }

        public void refresh() {
            // Hides all rows first; each branch then shows only the rows it sets, which is why the
            // location row stays hidden in the absolute case.
            dialog.clear();
            LatLong locationPoint = null;
            if (mLastLocation != null)
                locationPoint = new LatLong(mLastLocation.getLatitude(), mLastLocation.getLongitude());

            int index = -1;
            if (locationPoint != null && trackLine != null) {
                index = trackLine.closestPointIndex(locationPoint);
            }

            // Falls back to absolute when there is no fix, no track line, closestPointIndex
            // returns -1, or absolute mode was requested.
            if (index == -1 || isAbsolute) {
                changeAbsolute();
            } else {
                changeRelative(locationPoint, index);
            }
        }

        private void changeAbsolute() {
            double localDistanceFromStart = distanceFromStart;
            // A distance of 0 is treated as "not given" and is derived from the track line
            // instead.
            if (localDistanceFromStart == 0) {
                localDistanceFromStart = trackLine.distanceTo(pressedIcon);
            }

            // The standard speed comes from a string array resource, indexed by the configured
            // standard speed setting, and is parsed as a double.
            String stringSpeed = getResources().getStringArray(R.array.standard_speed_values)[mConfig.getStandardSpeed()];
            double tmpAvgSpeed = Double.valueOf(stringSpeed);

            dialog.putField(getString(R.string.lbl_distance_from_start), getString(R.string.formatted_distance, localDistanceFromStart));
            dialog.putField(getString(R.string.lbl_avg_speed), getString(R.string.formatted_speed, tmpAvgSpeed));

            if (tmpAvgSpeed > 0) {
                // ETA in whole minutes, assuming distance and speed share a unit (for example km
                // and km/h). With 25 and 10, 60*25/10 gives 150 minutes, which is shown as 2 h 30
                // min. A speed of 0 or less shows the empty time instead of dividing.
                int etaMinutes = (int)((60d * localDistanceFromStart) / tmpAvgSpeed);
                int hours = etaMinutes / 60;
                int mins = etaMinutes % 60;
                dialog.putField(getString(R.string.lbl_eta), getString(R.string.formatted_time, hours, mins));
                dialog.putField(getString(R.string.lbl_eta_note), getString(R.string.not_navigating_message));
            } else {
                dialog.putField(getString(R.string.lbl_eta), getString(R.string.formatted_empty_time));
                dialog.putField(getString(R.string.lbl_eta_note), null);
            }
        }

        private void changeRelative(LatLong locationPoint, int index) {
            double localDistanceFromStart = distanceFromStart;
            if (localDistanceFromStart == 0) {
                localDistanceFromStart = trackLine.distanceTo(pressedIcon);
            }

            // Distance still to travel from the current position, at the closest track index, to
            // the pressed point; 0 or less means the point is already behind.
            double distanceFromLocation = trackLine.remainingDistance(locationPoint, index, localDistanceFromStart, pressedIcon);
            double speed = 3.6 * mLastSpeed;

			// Below 1 km/h (for example 0.2 m/s, which is 0.72 km/h), the boat counts as not
			// moving, so the standard speed replaces it and the note says the estimate isn't based
			// on navigation.
			if (speed < 1) {
				String stringSpeed = getResources().getStringArray(R.array.standard_speed_values)[mConfig.getStandardSpeed()];
				speed = Double.valueOf(stringSpeed);
				dialog.putField(getString(R.string.lbl_eta_note), getString(R.string.not_navigating_message));
			} else {
				dialog.putField(getString(R.string.lbl_eta_note), null);
			}

            if (distanceFromLocation > 0) {
                dialog.putField(getString(R.string.lbl_distance_from_location), getString(R.string.formatted_distance, distanceFromLocation));
            } else {
                dialog.putField(getString(R.string.lbl_distance_from_location), getString(R.string.left_behind));
            }

            dialog.putField(getString(R.string.lbl_avg_speed), getString(R.string.formatted_speed, speed));

            if (speed > 0 && distanceFromLocation > 0) {
                // With 12.5 left at 18 km/h, 60*12.5/18 is about 41.7, which truncates to 41
                // minutes and shows as 0 h 41 min. When nothing is left or the speed is not
                // positive, the empty time is shown and the note is hidden.
                int etaMinutes = (int)((60d * distanceFromLocation) / speed);
                int hours = etaMinutes / 60;
                int mins = etaMinutes % 60;
                dialog.putField(getString(R.string.lbl_eta), getString(R.string.formatted_time, hours, mins));
            } else {
                dialog.putField(getString(R.string.lbl_eta), getString(R.string.formatted_empty_time));
                dialog.putField(getString(R.string.lbl_eta_note), null);
            }

        }


    }

    /* ---------------------- DialogHandler --------------------- */

    private class DialogHandler implements View.OnClickListener {

        private final ViewGroup container;
        private final HashMap<String, View> viewMap;
        private final AlertDialog alertDialog;

        /**
         * The content view is inflated by the caller, and container must be the layout inside it
         * where rows are appended.
         */
        public DialogHandler (String title, View content, LinearLayout container) {
            this.viewMap = new HashMap<>();
            View alertTitle = MapActivity.this.getLayoutInflater().inflate (R.layout.elwis_emergent_title, null);
            ((TextView) alertTitle.findViewById(R.id.title)).setText(title);
            ((ImageButton) alertTitle.findViewById(R.id.btnClose)).setOnClickListener(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.thisActivity);

            this.container = container;

            builder.setCustomTitle(alertTitle);
            builder.setView(content);
            builder.setCancelable(true);
            alertDialog = builder.create();
        }

        public void show() {
            alertDialog.show();
        }

        /**
         * The first call for a label inflates a row and appends it to the container; later calls
         * reuse that row. A null value hides the row, and any other value sets and shows it.
         */
        public void putField(String label, String content) {
            View view;
            if (!viewMap.containsKey(label)) {
                view = MapActivity.this.getLayoutInflater().inflate(R.layout.row_label_value, null, false);
                ((TextView)view.findViewById(R.id.label)).setText(label);
                viewMap.put(label, view);
                container.addView(view);
            } else {
                view = viewMap.get(label);
            }

            if (content != null) {
                ((TextView) view.findViewById(R.id.text)).setText(content);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }

        }

        public boolean isShowing() {
            return alertDialog.isShowing();
        }

        @Override
        public void onClick(View v) {
            alertDialog.hide();
        }

        /**
         * Only hides rows, so their order and views survive for the next refresh.
         */
        public void clear() {
            for (View view : viewMap.values()) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /* ---------------------- Track list listener --------------------- */

    @Override
    public void onTrackPaint(Track track) {

        invokeAsyncPainter(track);
        changeDriveMode(false);
        thisActivity.getMap().getModel().mapViewPosition.animateTo(track.getFirstPoint());
    }
    @Override
    public void onTrackClean(Track track) {

        invokeAsyncCleaner(track);
    }
    @Override
    public void onTrackSend(Track track) {
        // Sending needs both the permission flag in Configuration and a non-empty email address;
        // each missing condition gets its own message.
        if (mConfig.getSendEmail()) {
            if (!mConfig.getEmail().isEmpty()) {
                new SendRouteDialog<>(MapActivity.this, MapActivity.this, track).show();
            } else {
                Toast.makeText(this,  getString(R.string.please_verify_that_you_email_address_not_empty), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.you_are_not_allowed_to_send_route), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onModuleNeeded(Track track, Module module) {
        // Only a missing auto-route module gets a message, but every call is logged as a warning.
        switch (module) {
            case AUTO_ROUTE: Toast.makeText(this, R.string.autoroute_needed, Toast.LENGTH_LONG).show(); break;
            default: break;
        }
        log.warn("Error displaying track with module %1$s", module);
    }
    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        // INVISIBLE rather than GONE keeps the list area's layout space when the "no routes" text
        // is hidden.
        if (isEmpty) {
            textNoRoutes.setVisibility(View.VISIBLE);
        } else {
            textNoRoutes.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onCanNotShow() {
        Toast.makeText(this, R.string.can_not_overlap_autoroute, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onTrackModeChangedWhileShowing(Track track) {
        if (track.isReversed()) {
            Toast.makeText(this, getString(R.string.showing_track_reversed, getString(R.string.reverse_track_mode)), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.showing_track_reversed, getString(R.string.normal_track_mode)), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onAddNewRoute() {
        ImportRoutesHelper.from(MapActivity.this);
    }

    public void triggerTapIconPressed(Feature feature) {
        new DynamicDialog(this, feature).show();
    }


    /* ---------------------- Listeners LocationOverlay --------------------- */

    @Override
    public void onLocationChanged(Location location) {
        // The fuel handler sees each fix first, before any view or scheduling work below.
        fuelHandler.onLocationChanged(location);
        float bearing = 0;
        // Without a bearing from the provider, it is computed from the previous fix; on the very
        // first fix without a bearing it stays 0.
        if (location.hasBearing()) {
            bearing = location.getBearing();
        } else {
            if (mLastLocation != null)
                bearing = mLastLocation.bearingTo(location);
        }
        // Rotates the map opposite to the heading so the course points up; for example, a bearing
        // of 90° gives a rotation of 270°.
        if (canRotate) {
            getMap().setRotation(360 - bearing);
        }
        if (location.hasSpeed()) {
            // Converts m/s to km/h; for example, 5 m/s is shown as "18.00 KM/h".
            textSpeed.setText(String.format(Locale.getDefault(), "%.2f KM/h", location.getSpeed() * 3600f / 1000));
        } else
            textSpeed.setText(R.string.text_current_speed);
        mLastSpeed = location.getSpeed();
        imageBearing.setRotation(bearing);
        textBearing.setText(String.format(Locale.getDefault(), "%.0f%c", bearing, (char)176));
        // Queues one recording step; isRecordingPoint keeps later fixes from queueing more until
        // recordPoint has run.
        if (isRecordingTrack && !isRecordingPoint) {
            isRecordingPoint = true;
            mTrackRecorderHandler.postDelayed(recordPoint, POINT_RECORDING_TIME);
        }
        updateCurrentLocationLabels(location);
        // First fix: near objects are loaded immediately, waterway info after 2000 ms, signs after
        // 3000 ms and a position report after interval seconds, each only if not already pending.
        if (mLastLocation == null) {
            mLastLocation = location;
            if (!mIsSearchingForNearObjects) {
                mIsSearchingForNearObjects = true;
                lastLoadNearObjectsLocation = location;
                mNearObjectsHandler.post(loadNearObjects);
            }
            if (!mIsSearchingForWaterWayInfo) {
                mIsSearchingForWaterWayInfo = true;
                mWaterWayInfoHandler.postDelayed(getWaterWayInfo, 2000);
            }
            if (!mIsSearchingForSigns) {
                mIsSearchingForSigns = true;
                mLoadSignsHandler.postDelayed(loadSigns, 3000);
            }
            if (isTraccarActive) {
                if (!isTraccarUpdating) {
                    isTraccarUpdating = true;
                    mUpdatePositionHandler.postDelayed(updateTraccarPosition, interval * 1000);
                }
            }

        } else {
            if (!mIsSearchingForNearObjects) {
                // Later fixes do a full near-object reload only after moving 3000 m from the last
                // load point; otherwise the list is just refreshed after 1000 ms. For example,
                // 2500 m away refreshes, while 3100 m away reloads and makes this fix the new load
                // point.
                if (location.distanceTo(lastLoadNearObjectsLocation) >= 3000) {
                    lastLoadNearObjectsLocation = location;
                    mIsSearchingForNearObjects = true;
                    mNearObjectsHandler.post(loadNearObjects);
                } else if (!mIsSearchingForNearObjects) {
                    mNearObjectsListViewUpdaterHandler.postDelayed(updateNearObjectsList, 1000);
                }
            }
            // After the first fix, signs are requested every 120 000 ms and waterway info every 30
            // 000 ms at most, counted from the fix that schedules them.
            if (!mIsSearchingForSigns) {
                mIsSearchingForSigns = true;
                mLoadSignsHandler.postDelayed(loadSigns, 120000);
            }
            if (!mIsSearchingForWaterWayInfo) {
                mIsSearchingForWaterWayInfo = true;
                mWaterWayInfoHandler.postDelayed(getWaterWayInfo, 30000);
            }
            if (isTraccarActive) {
                if (!isTraccarUpdating) {
                    isTraccarUpdating = true;
                    mUpdatePositionHandler.postDelayed(updateTraccarPosition, interval * 1000);
                }
            }
        }
        // Stored only after the steps above, because the bearing fallback and the first-fix check
        // both need the previous fix.
        mLastLocation = location;
        if (distanceMarksLayer != null) {
            distanceMarksLayer.updateLocation(mLastLocation);
        }
        if (bridgesLayer != null) {
            bridgesLayer.updateLocation(mLastLocation);
        }
        mLastBearing = bearing;
        // Keeps an open day-point dialog's distance and ETA current with every fix.
        if (dayPointDialogInfo != null && dayPointDialogInfo.isShowing()) {
            dayPointDialogAdapter.refresh();
        }
    }

    @Override
    public void onLocationEnabled() {
        // Starts the speed-alert loop; updateSpeed reposts itself every 1000 ms until
        // onLocationDisabled removes it.
        mSpeedHandler.postDelayed(updateSpeed, 1000);
    }

    @Override
    public void onLocationDisabled() {
        mSpeedHandler.removeCallbacks(updateSpeed);
    }

    @Override
    public void onLocationStatusAvailable() {
        // Recovery matters only while recording: it closes the "GPS lost" dialog if it is showing.
        // Exceptions from dismissing are ignored.
        if (isRecordingTrack) {
            try {
                if (connectivityLostDialog != null && connectivityLostDialog.isShowing()) {
                    connectivityLostDialog.dismiss();
                    Toast.makeText(this, R.string.gps_recovered, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    @Override
    public void onLocationStatusUnavailable() {
        // Prompts for the GPS settings whenever GPS is switched off, recording or not.
        if (!GPSHandler.isGPSEnabled(this)) {
            GPSHandler.displayGPSSettingsDialog(this);
        }
        if (isRecordingTrack) {
            if (connectivityLostDialog != null && connectivityLostDialog.isShowing()) {
                connectivityLostDialog.dismiss();
            }

            // While recording, the user can wait for GPS or save what has been recorded; the
            // dialog can't be dismissed any other way.
            connectivityLostDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_gps_lost_while_recording)
                    .setCancelable(false)
                    .setNegativeButton(R.string.wait_for_gps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.save_recording, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving stops recording, copies every polyline point into a new Track
                            // named by the painter, saves it and resets the record button. With no
                            // points, it only shows a message and resets the button.
                            isRecordingTrack = false;
                            if (paintedLine != null && paintedLine.getLatLongs().size() > 0) {
                                List<LatLong> latLongList = paintedLine.getLatLongs();
                                Track track = new Track();
                                track.setName(trackPainter.getTrackName());
                                for (LatLong position : latLongList) {
                                    LinePoint point = new LinePoint(position);
                                    track.getTrackLine().getLinePointList().add(point);
                                }

                                saveTrack(track);
                                if (isBlinkingRecording) {
                                    buttonRecord.clearAnimation();
                                }
                                isBlinkingRecording = false;

                                buttonRecord.setImageResource(R.mipmap.stop_record_track);
                                new AlertDialog.Builder(MapActivity.this)
                                        .setTitle(getString(R.string.track_writen_in_track_list))
                                        .setMessage(getString(R.string.You_can_load_track_anytime))
                                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                if (paintedLine != null) {
                                                    Log.i("paintedLine antes", "" + paintedLine.getLatLongs().size());
                                                    paintedLine.getLatLongs().clear();
                                                    Log.i("paintedLine despues", "" + paintedLine.getLatLongs().size());
                                                }
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                            } else {
                                Log.i("main","null");
                                new AlertDialog.Builder(MapActivity.this)
                                        .setTitle(getString(R.string.track_recorder))
                                        .setMessage(getString(R.string.there_is_no_any_point_recoded))
                                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                if (paintedLine != null) {
                                                    Log.i("paintedLine antes", "" + paintedLine.getLatLongs().size());
                                                    paintedLine.getLatLongs().clear();
                                                    Log.i("paintedLine despues", "" + paintedLine.getLatLongs().size());
                                                }
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                                if (isBlinkingRecording) {
                                    buttonRecord.clearAnimation();
                                }
                                isBlinkingRecording = false;

                                buttonRecord.setImageResource(R.mipmap.stop_record_track);
                            }
                        }
                    })
                    .create();
            connectivityLostDialog.show();
        }

    }

    /* ---------------------- Views --------------------- */

    private void updateCurrentLocationLabels(Location location) {
        // A null location leaves the labels unchanged.
        if (location != null) {
            // Decimal mode keeps the sign in the number and always uses the north/east labels; DMS
            // mode shows the magnitude's text from the converter and picks south or west from the
            // sign.
            textNorth.setText(!useLocationConvertion ?
                    String.format(Locale.getDefault(), "%f%c %s", location.getLatitude(), (char)176, getText(R.string.label_north)) :
                    String.format(Locale.getDefault(), "%s %s", CoordinatesConverter.dec2Dms(location.getLatitude()), getText(location.getLatitude() < 0 ? R.string.label_south : R.string.label_north)));
            textEast.setText(!useLocationConvertion ?
                    String.format(Locale.getDefault(), "%f%c %s", location.getLongitude(), (char)176, getText(R.string.label_east)) :
                    String.format(Locale.getDefault(), "%s %s", CoordinatesConverter.dec2Dms(location.getLongitude()), getText(location.getLongitude() < 0 ? R.string.label_west : R.string.label_east)));
        }
    }

    /* ---------------------- Handlers & Runnables --------------------- */

    // Adds the current location to the recorded track when it moved far enough
    private Runnable recordPoint = new Runnable() {
        @Override
        public void run() {

            if (mLastLocation != null) {
                Location optionalLocation = trackPainter.getLastPointRecorded();
                Location currentLocation = mLastLocation;
                LatLong position = new LatLong(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                // With no recorded point yet, the current fix becomes the reference, so the
                // distance is 0 and the point is added only when distanceValue is 0 or less;
                // otherwise recording starts once the boat has moved. For example, with 10 m, a 12
                // m move five seconds later adds the point.
                if (optionalLocation == null) {
                    optionalLocation = mLastLocation;
                    trackPainter.setLastPaintedPoint(optionalLocation);
                }
                int distance = (int) optionalLocation.distanceTo(currentLocation);
                if (distance >= distanceValue) {

                    paintedLine = trackPainter.addPoint(position);
                    trackPainter.setLastPaintedPoint(currentLocation);
                    int layerIndex = getMap().getLayerManager().getLayers().indexOf(paintedLine);
                    // addPoint has put the position into the polyline already; it only has to
                    // go on the map the first time.
                    if (layerIndex == -1) {
                        // Takes the location overlay out and adds it back after the polyline, so
                        // the recorded line draws below the boat marker.
                        int locationIndex = getMap().getLayerManager().getLayers().indexOf(locationOverlayLayer);
                        getMap().getLayerManager().getLayers().remove(locationIndex);
                        getMap().getLayerManager().getLayers().add(paintedLine);
                        getMap().getLayerManager().getLayers().add(locationOverlayLayer);
                    }
                    isRecordingPoint = false;
                    if (isRecordingTrack) {
                        // removeCallbacks clears every pending post of this runnable, including
                        // one queued by onLocationChanged after the flag was reset, so only one
                        // step stays queued.
                        mTrackRecorderHandler.removeCallbacks(this);
                        mTrackRecorderHandler.postDelayed(this, POINT_RECORDING_TIME);
                    } else {
                        // If recording ended while this step was pending, the drawn line is taken
                        // off the map instead of continuing.
                        getMap().getLayerManager().getLayers().remove(paintedLine);

                    }
                } else {
                    if (isRecordingTrack) {
                        mTrackRecorderHandler.removeCallbacks(this);
                        mTrackRecorderHandler.postDelayed(this, POINT_RECORDING_TIME);
                    } else if (paintedLine != null) {
                        getMap().getLayerManager().getLayers().remove(paintedLine);
                    }
                }
            }
            // Reset on every path, including when there is no fix yet, so the next fix can queue
            // another step.
            isRecordingPoint = false;
        }
    };

    //TODO: Implement new Handler for marks
    private Runnable loadSigns = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * One-shot: posted by onLocationChanged, which schedules it again only once
     * mIsSearchingForNearObjects is false.
     */
    private Runnable loadNearObjects = new Runnable() {
        @Override
        public void run() {
            launchLoadNearObjectsAsyncTask();
        }
    };

    /**
     * One-shot like loadNearObjects, gated by mIsSearchingForWaterWayInfo.
     */
    private Runnable getWaterWayInfo = new Runnable() {
        @Override
        public void run() {
            launchWaterWayInfoAsyncTask();
        }
    };

    private Runnable updateSpeed = new Runnable() {
        @Override
        public void run() {
            launchSpeedAlertAsyncTask();
            // Reposts itself, so speed alerts are requested every second until the callback is
            // removed.
            mSpeedHandler.postDelayed(this, 1000);
        }
    };

    public Runnable updateNearObjectsList = new Runnable() {
        @Override
        public void run() {
            // Skips the light refresh while a full reload is in progress, since the reload
            // replaces the list anyway.
            if (!mIsSearchingForNearObjects) {
                launchUpdateNearObjectsAsyncTask();
            }
        }
    };

    private Runnable updateSigns = new Runnable() {
        @Override
        public void run() {
            Log.i("SIGN", "updating signs");
            Layers mapLayers = getMap().getLayerManager().getLayers();
            int total = mapLayers.size();
            for (int index = 0; index < total; index++) {
                Layer layer = mapLayers.get(index);
                // Compares the exact class name, so only layers whose class is SignMarker itself
                // are updated, not subclasses. A single redraw follows the loop instead of one per
                // marker.
                if (layer.getClass().getName().equals(SignMarker.class.getName())) {
                    ((SignMarker) layer).update((byte)mLastZoomLevel);
                }
            }

            getMap().getLayerManager().redrawLayers();
        }
    };

    private Runnable updateTraccarPosition = new Runnable() {
        @Override
        public void run() {
            // Sends the last fix with the battery percentage, then clears the flag so the next fix
            // can schedule another report, for example 30 000 ms later when interval is 30.
            clientController.setNewLocation(Protocol.createLocationMessage(extended, mLastLocation, getBatteryLevel()));
            isTraccarUpdating = false;
        }
    };

    @Override
    public void onAlertSpeedUpdated(String info) {
        textAlert.setText(info);

    }

    @Override
    public void onWaterWayInfoChanged(String info) {
        textWaterWayInfo.setText(info);
    }

    @Override
    public void removeMarkers() {
        // Takes every current sign off the map but leaves mCurrentSigns itself unchanged.
        for (Marker sign : mCurrentSigns) {
            getMap().getLayerManager().getLayers().remove(sign);
        }

    }
    @Override
    public void removeMarkers(List<SignMarker> markers) {
        // Removal errors are printed and dropped, so one failing marker stops the loop and the
        // redraw for the rest.
        try {
            for (SignMarker marker : markers) {
                getMap().getLayerManager().getLayers().remove(marker);
            }
            getMap().getLayerManager().redrawLayers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addMarkers(List<SignMarker> markers) {
        // Adds all markers first and redraws once at the end.
        for (SignMarker marker : markers) {
            getMap().getLayerManager().getLayers().add(marker);
        }
        getMap().getLayerManager().redrawLayers();
    }

    @Override
    public void addMarker(Marker sign) {
        // No redraw here; the marker appears on the next redraw the map does.
        getMap().getLayerManager().getLayers().add(sign);
    }

    /* ---------------------- License Checker listener --------------------- */
    private static boolean licenseDialogShowing = false;
    @Override
    public void onValidLicense(LicenseChecker.LicenseAction licenseAction) {
        Log.i("license", "onValidLicense");
    }

    @Override
    public void onError(Response response, License license) {
        Log.i("license", "onError");
    }

    @Override
    public void onInternalServerError(LicenseChecker.LicenseAction licenseAction, License license) {
        Log.i("license", "onInternalServerError");
    }

    @Override
    public void onMaxUnlinksReached() {
        Log.i("license", "onMaxUnlinksReached");
    }

    @Override
    public void onLicenseQuoteOver(Response response, License license) {
        try {
            if (!licenseDialogShowing) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.licensing)
                        .setCancelable(false)
                        .setMessage(R.string.restart_to_validate)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapActivity.this.finish();
                            }
                        }).show();
                licenseDialogShowing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnlinkFail(Response response, License license) {
        Log.i("license", "onUnlinkFail");
    }

    @Override
    public void onLTLError(Response response, License license) {
        Toast.makeText(this, R.string.error_changing_ltl, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLicenseExpired(Response response, License license) {
        new LicenseExpiredDialog(this).show();
    }

    @Override
    public void onDemoTimeExpired() {
    }

    @Override
    public void internetStatus(Boolean connected, int where) {
        // Only source 5 is handled. When online, a stored, non-empty company JSON name triggers a
        // download, and a company whose version differs from the loaded one is stored together
        // with its images and style colour.
        switch (where) {
            case 5:

                //VERIFY IF THE COMPANY JSON PATH CHANGED
                        if(connected){
                            String company_json_name = preferencesCharter.getString("company_json_name", null);
                            if (company_json_name != null) {
                                try {
                                    if (!company_json_name.equals("")) {
                                        CompanyJsonDownloaderAsyncTask task = new CompanyJsonDownloaderAsyncTask(company_json_name, 0, this);
                                        task.bridge = new AsyncJsonCompanyResponse() {
                                            @Override
                                            public void companyDownloaded(Company company, int companyDataVersion) {

                                                if (company != null) {
                                                    if (company.getVersion() != MapActivity.this.company.getVersion()) {
                                                        SharedPreferences.Editor editor = Application.getInstance().getSharedPreferences("CalvaniaCharter", Application.MODE_PRIVATE).edit();
                                                        try {
                                                            Log.i("REFRESH CHARTER", "REFRESHING CHARTER 2");
                                                            localDataSource.storeCompany(company);
                                                            Company.storeImg(Company.LANDSCAPE, company.getSplashLandscape(), MapActivity.this);
                                                            Company.storeImg(Company.PORTRAIT, company.getSplashPortrait(), MapActivity.this);
                                                            Company.storeImg(Company.ICON, company.getIcon(), MapActivity.this);
                                                            editor.putBoolean("company_configured", true);
                                                            editor.putString("background-color", company.getStyleValue("background-color"));

                                                            // commit writes synchronously, so the
                                                            // "company_configured" flag and colour are on disk
                                                            // before the callback returns.
                                                            editor.commit();

                                                            Log.i("LocalDataSource", "Closed Map 1122");


                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        };
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } catch (NullPointerException ex) {

                                    new AlertDialog.Builder(this)
                                            .setTitle(R.string.app_name)
                                            .setCancelable(false)
                                            .setMessage(getString(R.string.error_refreshing))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                                }
                            }
                        }
                break;
        }

    }

    @Override
    public void filesDownloaded(Boolean done, int what) {
        // Only download type 2 is handled; it records in the main preferences whether the ads
        // download succeeded.
        if (what == 2) {
            preferences = Application.getInstance().getSharedPreferences("Calvania", Application.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("adsUpdated",done);
            editor.commit();
            Log.i("Ads","ads updated: "+ done);

        }
    }


    /* ---------------------- Activity Lifecycle --------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the template runs the creation hooks (createLayers,
        // createControls) inside it, and the layers built there get this instance.
        thisActivity = this;
        super.onCreate(savedInstanceState);
        log.info("Map instantiated using MapsForge map handler");

        // Forces the configured language onto the resources; onResume and onActivityResult repeat
        // this so strings follow later setting changes.
        Locale newLocale = Configuration.getInstance().getLanguageLocale();
        Locale.setDefault(newLocale);

        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = newLocale;
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        localDataSource = VTMLocalDataSource.getInstance();
        // Load failures are only printed. If the password isn't loaded it stays null, and the
        // configuration menu then rejects every entry.
        try {
            password = localDataSource.getConfigPassword();
            company = localDataSource.loadCompany();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The map view draws in software, hardware acceleration is cleared for the window, and the
        // screen stays on while the map is open.
        getMap().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        SVGManager.getInstance();

        preferences = Application.getInstance().getSharedPreferences("Calvania", Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        heightAlert = preferences.getBoolean("heightAlert", true);
        editor.commit();
        preferencesCharter = Application.getInstance().getSharedPreferences("CalvaniaCharter", Application.MODE_PRIVATE);
        preferences = Application.getInstance().getSharedPreferences("Calvania", Application.MODE_PRIVATE);

        isTraccarActive = mConfig.getServiceIsRunning();
        if (isTraccarActive) configureTraccar();
        canRotate = mConfig.getHeadMode();
        isBlinkingRecording = false;
        // Each launch starts in drive mode; onDestroy stores the same value on the way out.
        mConfig.setDriveMode(true);
        mConfig.save();

        if (redButtonBitmap == null)
            redButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.autoroute_red_button);
        if (blackCircle == null)
            blackCircle = BitmapFactory.decodeResource(getResources(), R.drawable.autoroute_black_circle);
        if (pointBitmap == null)
            pointBitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_dialog_info);
        if (crossBitmap == null)
            crossBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.autoroute_cross);
        if (innerCircleBitmap == null)
            innerCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.autoroute_inner_circle);
        // Cleared and refilled on each creation, so the list always holds exactly two frames.
        tapFrames.clear();
        tapFrames.add(BitmapFactory.decodeResource(getResources(), R.drawable.autoroute_tap_point_0));
        tapFrames.add(BitmapFactory.decodeResource(getResources(), R.drawable.autoroute_tap_point_1));

        MyAppRater.setMarket(new GoogleMarket());
        MyAppRater.setCancelable(false);
        MyAppRater.setDontRemindButtonVisible(false);
        MyAppRater.setVersionCodeCheckEnabled(true);
        MyAppRater.app_launched(this, 5, 6, 6, 6);

        textNoRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddNewRoute();
            }
        });

        // createLayers has closed the screen when the map file could not be used.
        if (isFinishing()) return;
        // Needs a usable map file, hence the early return above when createLayers has closed the
        // screen.
        mapBoundingBox = getMapFile().boundingBox();
        mapCenter = mapBoundingBox.getCenterPoint();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i("APP", "onPostCreate");

    }

    @Override
    protected void onStart() {
        Log.i("APP", "onStart");
        BackupUtils.backupData(this, null);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("APP", "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("APP", "onRestart");

    }

    @Override
    protected String getMapFileName() {
        // Both file name and directory come from the one configured map path; for example,
        // "/sdcard/maps/area.map" gives "area.map" and "/sdcard/maps".
        return new File(Settings.getInstance().getMapPath()).getName();
    }

    @Override
    protected File getMapFileDirectory() {
        return new File(Settings.getInstance().getMapPath()).getParentFile();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.responsive_activity_map;
    }

    @Override
    protected int getMapViewId() {
        return R.id.viewMap;
    }

    @Override
    protected XmlRenderTheme getRenderTheme() {
        String renderTheme;
        // Night mode selects the inverted theme. A theme that fails to load is logged and null is
        // returned.
        if (!mConfig.isInNightMode())
            renderTheme = "renderthemes/rendertheme-v4.xml";
        else
            renderTheme = "renderthemes/rendertheme-v4-inv.xml";
        try {
            XmlRenderTheme theme = new AssetsRenderTheme(this, "", renderTheme, null);
            return theme;
        } catch (IOException e) {
            log.error(e, "Error loading render theme: %s" + e.toString());
        }
        return null;
    }

    @Override
    protected void createLayers() {
        layers = getMap().getLayerManager().getLayers();
        Log.d("Load","MapActivity: tileRendererLayer");
        // Initialize tileRendererLayer, if needed
        if (tileRendererLayer == null) {
            try {
                tileRendererLayer = AndroidUtil.createTileRendererLayer(this.tileCaches.get(0), getMap().getModel().mapViewPosition, getMapFile(), getRenderTheme(), false, true, false);
            } catch (Throwable e) {
                e.printStackTrace();
                Settings.getInstance().setMapPath("");
                Settings.getInstance().save();
                MapActivity.this.finish();
                return;
            }
        }
        getMap().getModel().displayModel.setMaxTextWidthFactor(Float.valueOf("0.7"));
        // Starts at zoom 17, and mLastZoomLevel is seeded from the model so later zoom changes are
        // compared against it.
        this.getMap().getModel().mapViewPosition.setZoomLevel((byte)17);
        mLastZoomLevel = getMap().getModel().mapViewPosition.getZoomLevel();
        Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.ic_boat_marker);
        org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        Log.d("Load","MapActivity: locationOverlayLayer");
        // The overlay is created once, reports fixes at most every 1000 ms, keeps the map centred
        // on the position and sends each fix to onLocationChanged.
        if (locationOverlayLayer == null) {
            // Initialize locationOverlayLayer, if needed, and listen for location changes.
            locationOverlayLayer = new LocationOverlay(this, getMap().getModel().mapViewPosition, bitmap);
            locationOverlayLayer.setMinTime(1000);
            locationOverlayLayer.setSnapToLocationEnabled(true);
            locationOverlayLayer.setLocationChangedListener(this);
        }
        SharedPreferences defaults = getSharedPreferences("Calvania", Context.MODE_PRIVATE);
        // The overlay listens for changes to the Calvania preferences.
        defaults.registerOnSharedPreferenceChangeListener(locationOverlayLayer);

        if (fuelStationLayer == null) {
            fuelStationLayer = new FuelStationLayer(this);
            getMap().getLayerManager().getLayers().add(fuelStationLayer);
        }

        if (distanceMarksLayer == null)
            distanceMarksLayer = new DistanceMarksLayer(this);

        if (bridgesLayer == null)
            bridgesLayer = new BridgesLayer(this);

        if (poisLayer == null)
            poisLayer = new TestPoisLayer(this);

        if (elwisLayer == null)
            elwisLayer = new TestElwisLayer(this);

        if (pegelLayer == null) {
            pegelLayer = new TestPegelLayer(this);
        }

        if (aisLayer == null) {
            aisLayer = new AISLayer(this);
        }

        // The auto-route layer exists only when its module is active; onResume adds or removes it
        // later when that changes.
        if (AutoRouteModule.isActive()) {
            autoRouteLayer = AutoRouteLayer.getInstance(this);
        }

        // Add layers to the map.
        layers.add(LAYER_OPTIMIZER, new OptimizerLayer());
        layers.add(LAYER_TILE_RENDERER, tileRendererLayer);
        layers.add(LAYER_DISTANCE_MARKS, distanceMarksLayer);
        layers.add(LAYER_BRIDGES, bridgesLayer);
        layers.add(LAYER_POIS, poisLayer);
        layers.add(LAYER_ELWIS, elwisLayer);
        layers.add(LAYER_PEGEL, pegelLayer);
        layers.add(LAYER_AIS, aisLayer);
        // With auto route, the overlay goes right after it at index 9; without it, the overlay is
        // simply appended.
        if (autoRouteLayer != null) {
            layers.add(LAYER_AUTOROUTE, autoRouteLayer);
            layers.add(LAYER_LOCATION, locationOverlayLayer);
        }
        else layers.add(locationOverlayLayer);
    }

    @Override
    protected void createMapViews() {
        super.createMapViews();

        // Default start position of the map.
        MapPosition defaultPosition = new MapPosition(new LatLong(54.5548411, 9.7798262), (byte)17);
        // A fixed coordinate at zoom 17 is set as the starting position before the position model
        // is passed to initializePosition.
        this.getMap().getModel().mapViewPosition.setMapPosition(defaultPosition);

        initializePosition(getMap().getModel().mapViewPosition);
    }

    @Override
    protected MapPosition getDefaultInitialPosition() {
        Log.i("pos","getDefaultInitialPosition");
        return new MapPosition(new LatLong(54.5548411, 9.7798262), (byte)17);
    }

    @Override
    protected void createTileCaches() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // A square of the screen diagonal covers the view at any rotation angle; for example, a
        // 1080x1920 screen gives about 2202 pixels per side.
        int screenDiag = (int) Math.hypot(displaySize.x, displaySize.y);
        this.tileCaches.add(AndroidUtil.createTileCache(this, getPersistableId(), this.getMap().getModel().displayModel.getTileSize(), screenDiag, screenDiag, this.getMap().getModel().frameBufferModel.getOverdrawFactor()));
    }

    @Override
    protected void createControls() {
        super.createControls();

        // Without the nautical unit adapter the scale bar is removed; otherwise a single-unit
        // scale bar is created if needed and switched to nautical units.
        if (NauticalUnitAdapter.INSTANCE == null) {
            getMap().setMapScaleBar(null);
        } else {
            MapScaleBar scaleBar = getMap().getMapScaleBar();
            if (scaleBar == null) {
                scaleBar = new DefaultMapScaleBar(getMap().getModel().mapViewPosition,
                        getMap().getModel().mapViewDimension,
                        AndroidGraphicFactory.INSTANCE, getMap().getModel().displayModel);
                getMap().setMapScaleBar(scaleBar);
            }

            if (scaleBar instanceof DefaultMapScaleBar) {
                ((DefaultMapScaleBar) scaleBar).setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.SINGLE);
            }

            scaleBar.setDistanceUnitAdapter(NauticalUnitAdapter.INSTANCE);
        }


        imageSettings = (AppCompatImageButton) findViewById(R.id.imageSettings);
        imageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                showPopMenu();
            }
        });

        textSpeed = (TextView) findViewById(R.id.textSpeed);
        textSpeedLabel = (TextView) findViewById(R.id.labelSpeed);
        textBearing = (TextView) findViewById(R.id.textBearing);
        imageBearing = (ImageView) findViewById(R.id.imageBearing);
        textNorth = (TextView) findViewById(R.id.textNorth);
        textEast = (TextView) findViewById(R.id.textEast);

        frameAlert = findViewById(R.id.frameAlert);
        textAlert = (TextView) findViewById(R.id.textAlert);
        textWaterWayInfo = (TextView) findViewById(R.id.textWaterWayInfo);

        viewNearObjects = findViewById(R.id.viewNearObjects);
        viewRoutes = findViewById(R.id.viewRoutes);
        listNearObjects = (ListView) findViewById(R.id.listNearObjects);
        listNearObjects.setEnabled(true);
        textNoObjectsFound = (TextView) findViewById(R.id.textNoObjectsFound);
        textNoRoutes = (TextView) findViewById(R.id.textNoRoutes);
        buttonHideNearObjects = (ImageButton) findViewById(R.id.buttonHideNearObjects);

        buttonShowNearObjects = (ImageButton) findViewById(R.id.buttonShowNearObjects);
        openStreetMapsContributors = (TextView) findViewById(R.id.contributors);

        buttonHideRoutes = (ImageButton) findViewById(R.id.buttonHideRoutes);
        buttonShowRoutes = (ImageButton) findViewById(R.id.buttonShowRoutes);
        buttonRecord = (AppCompatImageButton) findViewById(R.id.buttonRecord);
        navigationMode = (AppCompatButton) findViewById(R.id.navigationMode);

        routeList = (ListView) findViewById(R.id.listRoutes);

        textSpeed.setText(R.string.text_current_speed);
        textSpeedLabel.setText(R.string.label_current_speed);
        textNorth.setText(R.string.label_north);
        textEast.setText(R.string.label_east);

        if(fuelGauge == null)
            fuelGauge = (GaugeMeter) findViewById(R.id.fuelMeter);
        if (fuelHandler == null) {
            fuelHandler = new FuelHandler(fuelGauge);
        }
        openStreetMapsContributors.setMovementMethod(LinkMovementMethod.getInstance());
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While recording, the button only broadcasts the stop request, and the receiver
                // asks for confirmation. Otherwise it asks for a track name first.
                if (isRecordingTrack) {
                    Intent i = new Intent();
                    i.setAction("de.calvania.android.activities.MapActivity.STOP_RECORD_TRACK");
                    i.setPackage(getPackageName());
                    adapter.notifyDataSetChanged();
                    sendBroadcast(i);
                } else {
                    final AppCompatEditText editTextTrackName = new AppCompatEditText(MapActivity.this);
                    editTextTrackName.setGravity(Gravity.CENTER_HORIZONTAL);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle(R.string.track_new_route_life);
                    builder.setCancelable(true);
                    builder.setView(editTextTrackName);
                    builder.setMessage(R.string.new_route_name);
                    builder.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface picker, int which) {
                            picker.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.begin_tracking, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface picker, int which) {
                            // A blank name closes the dialog without starting. A fixed suffix is
                            // appended to the trimmed name before it is broadcast, and the
                            // broadcast is limited to this app's package.
                            if (!editTextTrackName.getText().toString().trim().isEmpty()) {
                                Intent i = new Intent();
                                i.setAction("de.calvania.android.activities.MapActivity.START_RECORD_TRACK");
                                i.setPackage(getPackageName());
                                i.putExtra("trackName", editTextTrackName.getText().toString().trim().concat("/Di/Fe/Ren/Cia/"));
                                adapter.notifyDataSetChanged();
                                sendBroadcast(i);
                            }
                            picker.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });

        buttonHideNearObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonShowNearObjects.setVisibility(View.VISIBLE);
                buttonHideNearObjects.setVisibility(View.GONE);
                viewNearObjects.setVisibility(View.INVISIBLE);
            }
        });

        buttonShowNearObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonHideNearObjects.setVisibility(View.VISIBLE);
                buttonShowNearObjects.setVisibility(View.GONE);
                viewNearObjects.setVisibility(View.VISIBLE);
            }
        });

        buttonShowRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonHideRoutes.setVisibility(View.VISIBLE);
                buttonShowRoutes.setVisibility(View.GONE);
                viewRoutes.setVisibility(View.VISIBLE);

            }
        });

        buttonHideRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonHideRoutes.setVisibility(View.GONE);
                buttonShowRoutes.setVisibility(View.VISIBLE);
                viewRoutes.setVisibility(View.INVISIBLE);
            }
        });

        listNearObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int index, long rowId) {

                Feature obj = (Feature) adapter.getItemAtPosition(index);
                // Only harbours, bridges and locks open a detail dialog; other feature types
                // ignore the tap.
                switch (obj.getType()) {
                    case HARBOUR:
                    case BRIDGE:
                    case LOCK:
                        new DynamicDialog(MapActivity.this, obj).show();
                        break;
                    default:
                        break;
                }
            }
        });

        navigationMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by comparing the button text: drive-mode text switches to plan mode and
                // any other text switches to drive mode.
                changeDriveMode(!navigationMode.getText().equals(getString(R.string.drive_mode_text_button)));
            }
        });


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useLocationConvertion = !useLocationConvertion;
                updateCurrentLocationLabels(mLastLocation);
            }
        };

        textNorth.setOnClickListener(listener);
        textEast.setOnClickListener(listener);

        mNearObjects = new ArrayList<>();
        mNearObjectsMarkers = new ArrayList<>();

        adapter = new LiteTracksAdapter(MapActivity.this);
        adapter.setOnLiteTrackListener(MapActivity.this);
        routeList.setAdapter(adapter);

        localDataSource = VTMLocalDataSource.getInstance();

        findViewById(R.id.buttonZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons allow zooming in below 21 and out above 9, but the model limits of
                // 10 to 20 set below are what bound the zoom.
                if (getMap().getModel().mapViewPosition.getZoomLevel() < 21)
                    getMap().getModel().mapViewPosition.zoomIn();
            }
        });

        findViewById(R.id.buttonZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMap().getModel().mapViewPosition.getZoomLevel() > 9)
                    getMap().getModel().mapViewPosition.zoomOut();
            }
        });

        // The built-in zoom controls get the same 10 to 20 range but are hidden; the custom
        // controls below track the level in mLastZoomLevel.
        getMap().getMapZoomControls().setZoomLevelMax((byte) 20);
        getMap().getMapZoomControls().setZoomLevelMin((byte) 10);

        this.getMap().getModel().mapViewPosition.setZoomLevelMax((byte) 20);
        this.getMap().getModel().mapViewPosition.setZoomLevelMin((byte) 10);

        getMap().getMapZoomControls().setShowMapZoomControls(false);

        CustomMapZoomControls zoomControls = new CustomMapZoomControls(this, getMap()) {
            @Override
            public void onZoomLevelChange(int zoomLevel) {
                if (zoomLevel != mLastZoomLevel) {
                    Log.i("ZOOM", "" + zoomLevel);
                }
                mLastZoomLevel = zoomLevel;
            }
        };
        zoomControls.setZoomLevelMin((byte) 10);

        changeRouteButton = (AppCompatButton) findViewById(R.id.btnChangeRoute);
        changeRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This button is visible only when the auto-route module is active (see onResume),
                // in which case autoRouteLayer has been set.
                autoRouteLayer.changeAlternativeRoute(1);

            }
        });
    }

    private void showPopMenu() {
        PopupMenu popup = new PopupMenu(this, imageSettings);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.pro_settings_menu, popup.getMenu());
        // The license item is hidden when licensing is disabled.
        if (!Module.isLicenseEnabled()) {
            MenuItem item = popup.getMenu().findItem(R.id.menu_license);
            if (item != null)
                item.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.menu_check_for_updates:
                        downloadUpdates();
                        return true;
                    case R.id.menu_configuration: {

                        final AppCompatEditText inputPassword = new AppCompatEditText(MapActivity.this);
                        inputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        inputPassword.setGravity(Gravity.CENTER_HORIZONTAL);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                        builder.setTitle(getString(R.string.configuration_sec));
                        builder.setCancelable(true);
                        builder.setMessage(getString(R.string.entry_pass).concat(" ").concat(getString(R.string.default_password)));
                        builder.setView(inputPassword);
                        builder.setNeutralButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface picker, int which) {
                                picker.dismiss();
                            }
                        });
                        builder.setPositiveButton(getString(R.string.lbl_entry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface picker, int which) {
                                picker.dismiss();
                                try {
                                    String inputPass = inputPassword.getText().toString();
                                    // Opens the configuration only on an exact, non-empty match
                                    // with the loaded password; anything else shows a retry
                                    // message.
                                    if (!inputPass.isEmpty() && inputPass.equals(password)) {
                                        showConfiguration();
                                    } else
                                        Toast.makeText(MapActivity.this, getString(R.string.verify_you_password_and_try_again), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(MapActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        builder.show();
                        return true;

                    }
                    case R.id.menu_upload_log: {
                        LoadUtils.sendFile(MapActivity.this, Logger.getLogFile());
                        return true;
                    }
                    case R.id.menu_license: {
                        new LicenseDialog(MapActivity.this).show();
                        return true;
                        
                    }
                    case R.id.menu_exit: {
                        quitApp();
                        return true;
                    }
                    default:
                        break;
                }

                return false;
            }
        });

        popup.show();
    }

    private void downloadUpdates() {
        // "Checking for updates" asks to restart and, if confirmed, just closes this screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setMessage(R.string.restart_to_check_updates)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MapActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    private void showConfiguration() {
        Intent i = new Intent(MapActivity.this, ConfigurationActivity.class);
        startActivityForResult(i, CHANGE_CONFIGURATION);
    }

    private void quitApp() {
        new AlertDialog.Builder(MapActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.text_confirm_quit))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the reporting client and drops pending reports before backing up.
                        // Closing the screen and ending the process both wait for the backup
                        // callback.
                        if (clientController != null)
                            clientController.stop();
                        mUpdatePositionHandler.removeCallbacksAndMessages(updateTraccarPosition);

                        BackupUtils.backupData(MapActivity.this, new BackupUtils.ThreadListener() {
                            @Override
                            public void onBackupEnded(boolean success) {



                                try {
                                    MapActivity.this.finish();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                try {
                                    System.exit(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    protected void onDestroy() {
        //Backs up the data when the activity is destroyed.
        BackupUtils.backupData(this, null);

        super.onDestroy();
        Log.i("APP", "onDestroy");
        // Finished in onCreate (map file unusable): onResume never ran and nothing below is set up.
        if (locationOverlayLayer == null) return;
        // The receiver is registered in onResume, so it is unregistered only past the guard above.
        unregisterReceiver(receiver);
        mConfig.setDriveMode(true);
        mConfig.save();
        locationOverlayLayer.disableMyLocation();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServRunning = false;
        // Stops the ads service if any running service has its class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AdsService.class.getName().equals(service.service.getClassName())) {
                isServRunning = true;
            }
        }
        if (isServRunning) {
            stopService(new Intent(this, AdsService.class));
        }
        cleanAppToClose();

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHANGE_CONFIGURATION:

                // Recreates when a flag set elsewhere asks for it; otherwise it reloads the
                // configuration and relabels the views in the chosen language.
                if (shouldRecreateOnResume)
                    recreate();
                Log.d("RESULT", "onActivityResult: ");
                Configuration.getInstance().load();
                Locale newLocale = Configuration.getInstance().getLanguageLocale();
                Locale.setDefault(newLocale);

                android.content.res.Configuration config = new android.content.res.Configuration();
                config.locale = newLocale;
                getBaseContext().getResources()
                        .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                textSpeedLabel.setText(R.string.label_current_speed);
                textNoObjectsFound.setText(R.string.text_no_objects_found);

                try {
                    updateCurrentLocationLabels(mLastLocation);
                    textSpeed.setText(String.format(Locale.getDefault(), "%.2f KM/h", mLastSpeed * 3600f / 1000));
                }catch (NullPointerException e){
                    textNorth.setText(getText(R.string.label_north));
                    textEast.setText(getText(R.string.label_east));
                }

                // Heading-up mode may have been turned off, so the rotation is reset to north-up.
                canRotate = mConfig.getHeadMode();
                if (!canRotate) {
                    getMap().setRotation(0);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        Log.i("APP", "onPause");
        super.onPause();

        fuelHandler.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.info("Activity Started");
        Log.i("APP", "onResume");
        FeatureUtils.updateLanguage();

        fuelHandler.onResume();

        // The route list and record button follow the route module. The list is shown again only
        // when both it and its show button are GONE, which keeps a list the user hid hidden.
        if (RouteModule.isActive()) {
            if (buttonShowRoutes.getVisibility() == View.GONE && findViewById(R.id.viewRoutes).getVisibility() == View.GONE) {
                findViewById(R.id.viewRoutes).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.buttonRecord).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.buttonRecord).setVisibility(View.GONE);
            findViewById(R.id.viewRoutes).setVisibility(View.GONE);
        }

        if (!AutoRouteModule.isActive()) {
            changeRouteButton.setVisibility(View.GONE);
            if(autoRouteLayer!=null) {
                layers.remove(autoRouteLayer);
            }
        } else {
            if (Settings.getInstance().useAutoRouteAlternatives()) {
                changeRouteButton.setVisibility(View.VISIBLE);
            } else {
                changeRouteButton.setVisibility(View.GONE);
            }
            if(autoRouteLayer==null)autoRouteLayer = AutoRouteLayer.getInstance(this);
            else {
                autoRouteLayer.reinitialize();
            }
            // When the layer is missing, it is inserted at position 8. From the order createLayers
            // builds without auto route, that puts it just before the fuel station and location
            // layers, so it draws beneath the boat marker.
            if(!layers.contains(autoRouteLayer)) {
                layers.add(LAYER_AUTOROUTE, autoRouteLayer);
            }
        }
        // Starts or stops AIS only when the setting and the layer's current state differ.
        if (Settings.getInstance().isAISLayerEnabled() != aisLayer.isEnabled()) {
            if (aisLayer.isEnabled())
                aisLayer.stop();
            else
                aisLayer.start();
        }
        for(Layer layer : layers){
            // Refreshes only layers whose direct superclass is BaseLayer; deeper subclasses are
            // skipped.
            if(layer.getClass().getSuperclass() == BaseLayer.class){
                ((BaseLayer)layer).refresh();
            }
        }

        try {
            // The track list is replaced from the database on every resume; load errors are
            // printed and the old items stay.
            adapter.replaceItems(localDataSource.loadTracks());
        }catch (Throwable e){
            e.printStackTrace();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("de.calvania.android.activities.MapActivity.START_RECORD_TRACK");
        filter.addAction("de.calvania.android.activities.MapActivity.STOP_RECORD_TRACK");
        filter.addAction("de.calvania.android.activities.MapActivity.DRIVE_TRACK");
        filter.addAction("de.calvania.android.activities.MapActivity.REFRESH_SIGNS");
        filter.addAction("de.calvania.android.activities.MapActivity.ELWIS_LAYER");
        filter.addAction("poi_deletion");
        filter.addAction("poi_modification");
        // Only this app can deliver these actions, since the receiver is not exported and the
        // record button's broadcasts name this package.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Locale newLocale = Configuration.getInstance().getLanguageLocale();
        Locale.setDefault(newLocale);

        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = newLocale;
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        if(mConfig.getDriveMode()) {
            navigationMode.setText(getString(R.string.drive_mode_text_button));
        } else {
            navigationMode.setText(getString(R.string.plan_mode_text_button));
        }
        heightAlert = preferences.getBoolean("heightAlert", true);
        canRotate = mConfig.getHeadMode();
        if(!canRotate)
            getMap().setRotation(0);

        // Turns on location updates; each fix then flows to onLocationChanged.
        locationOverlayLayer.enableMyLocation(true);

        isTraccarActive = mConfig.getServiceIsRunning();
        if (isTraccarActive) configureTraccar();
        else {
            if (clientController != null)
                clientController.stop();
            mUpdatePositionHandler.removeCallbacksAndMessages(updateTraccarPosition);

        }

        localDataSource = VTMLocalDataSource.getInstance();
        // The recording distance is re-read on each resume, so a changed setting applies to the
        // next recording step.
        distanceValue = preferences.getInt("distanceToRecord", 10);
        // The first license check runs three minutes after the resume; checkLicenseRunnable then
        // repeats it.
        licenseHandler.postDelayed(checkLicenseRunnable, TimeUnit.MINUTES.toMillis(3));
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_object_information, null, false);
        LinearLayout content = (LinearLayout) dialogView.findViewById(R.id.content);
        // The dialog and its adapter are rebuilt on each resume, so rows start empty and labels
        // use the current language.
        dayPointDialogInfo = new DialogHandler(getString(R.string.day_point_info_title), dialogView, content);
        dayPointDialogAdapter = new DialogAdapter(dayPointDialogInfo);
        if (!GPSHandler.isGPSEnabled(this)) {
            GPSHandler.displayGPSSettingsDialog(this);
        }
    }

    private Runnable checkLicenseRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks the license on the thread pool and repeats every three minutes; once
            // licensing is disabled, it stops rescheduling.
            if(Module.isLicenseEnabled()) {
                License license = License.getInstance(MapActivity.this);
                license.load();
                new LicenseChecker(license, MapActivity.this, LicenseChecker.LicenseAction.CHECK).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                licenseHandler.postDelayed(checkLicenseRunnable, TimeUnit.MINUTES.toMillis(3));
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("APP","Broadcast");
            switch (action) {
                // Starting hides all tracks, sets up a green painter with the broadcast name and
                // starts the record button blinking between fully transparent and half opacity
                // every 400 ms. The animation is created only when no blink is running.
                case "de.calvania.android.activities.MapActivity.START_RECORD_TRACK":
                    adapter.hideAllTracks();
                    isRecordingTrack = true;
                    trackPainter = new TrackPainter(intent.getStringExtra("trackName"), Color.GREEN);
                    buttonRecord.setImageResource(R.mipmap.recording_track);
                    if (!isBlinkingRecording) {
                        isBlinkingRecording = true;
                        recordBlinkAnimation = new AlphaAnimation(0.0f, 0.5f);
                        recordBlinkAnimation.setDuration(400);
                        recordBlinkAnimation.setRepeatMode(Animation.REVERSE);
                        recordBlinkAnimation.setRepeatCount(Animation.INFINITE);
                    }
                    buttonRecord.startAnimation(recordBlinkAnimation);
                    break;
                case "de.calvania.android.activities.MapActivity.STOP_RECORD_TRACK":
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle(getString(R.string.stop_recoding_track));
                    builder.setMessage(getString(R.string.stop_recording_track_warning));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isRecordingTrack = false;

                            // Confirming stops recording and saves the polyline's points as a
                            // Track. When SD card saving is enabled, the track is also written as
                            // a file under the FileBuilder root; with no points, only a message is
                            // shown.
                            if (paintedLine != null && paintedLine.getLatLongs().size() > 0) {
                                List<LatLong> latLongList = paintedLine.getLatLongs();
                                Track track = new Track();
                                track.setName(trackPainter.getTrackName());
                                for (LatLong position : latLongList) {
                                    LinePoint point = new LinePoint(position);
                                    track.getTrackLine().getLinePointList().add(point);
                                }

                                saveTrack(track);
                                if (mConfig.getSaveOnSdCard()) {
                                    VTMTrackFileBuilder.writeFile(FileBuilder.getRoot().getAbsolutePath(), track);
                                }
                                if (isBlinkingRecording) {
                                    buttonRecord.clearAnimation();
                                }
                                isBlinkingRecording = false;

                                buttonRecord.setImageResource(R.mipmap.stop_record_track);
                                new AlertDialog.Builder(MapActivity.this)
                                        .setTitle(getString(R.string.track_writen_in_track_list))
                                        .setMessage(getString(R.string.You_can_load_track_anytime))
                                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                if (paintedLine != null) {
                                                    Log.i("paintedLine antes", "" + paintedLine.getLatLongs().size());
                                                    paintedLine.getLatLongs().clear();
                                                    Log.i("paintedLine despues", "" + paintedLine.getLatLongs().size());
                                                }
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                            } else {
                                Log.i("main","null");
                                new AlertDialog.Builder(MapActivity.this)
                                        .setTitle(getString(R.string.track_recorder))
                                        .setMessage(getString(R.string.there_is_no_any_point_recoded))
                                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                if (paintedLine != null) {
                                                    Log.i("paintedLine antes", "" + paintedLine.getLatLongs().size());
                                                    paintedLine.getLatLongs().clear();
                                                    Log.i("paintedLine despues", "" + paintedLine.getLatLongs().size());
                                                }
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                                if (isBlinkingRecording) {
                                    buttonRecord.clearAnimation();
                                }
                                isBlinkingRecording = false;

                                buttonRecord.setImageResource(R.mipmap.stop_record_track);
                            }
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Declining keeps recording on. Closing the info dialog clears the
                            // points drawn so far from the polyline.
                            new AlertDialog.Builder(MapActivity.this)
                                    .setTitle(getString(R.string.track_will_forward_))
                                    .setMessage(getString(R.string.track_record_will_forward_write_track))
                                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            if (paintedLine != null) {
                                                Log.i("paintedLine antes", "" + paintedLine.getLatLongs().size());
                                                paintedLine.getLatLongs().clear();
                                                Log.i("paintedLine despues", "" + paintedLine.getLatLongs().size());
                                            }
                                        }
                                    }).show();

                        }
                    }).show();
                    break;
                case "de.calvania.android.activities.MapActivity.DRIVE_TRACK":
                    // The sender puts trackId as a long; a missing extra reads as 0.
                    int trackId = (int) intent.getLongExtra("trackId", 0);
                    adapter.hideAllTracks();
                    adapter.showTrack(trackId);
                    break;
                case "de.calvania.android.activities.MapActivity.REFRESH_SIGNS":
                    break;
                case "de.calvania.android.activities.MapActivity.ELWIS_LAYER":
                    break;
            }
        }
    };


}
