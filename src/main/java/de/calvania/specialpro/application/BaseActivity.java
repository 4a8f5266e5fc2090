/*
 * Common base for activities: it applies the saved language, keeps the screen on, turns on
 * hardware acceleration and imports route files that arrive through VIEW intents. An import runs
 * from onNewIntent, which filters by MIME type or http scheme and opens local content, to
 * ResolverTask, which copies the data into a temporary .kml or .gpx file off the main thread.
 * RouteImporter then loads that file, and the track is added to the map of a MapActivity or
 * VTMMapActivity. Activity results are passed on to listeners registered through the
 * ResultActivity methods.
 */
package de.calvania.specialpro.application;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.dialogs.SimpleProgressDialog;
import de.calvania.specialpro.models.routes.BaseTrack;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.RouteImporter;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Base activity that imports route files passed via VIEW intents and forwards activity results to registered listeners.
 */
public abstract class BaseActivity extends AppCompatActivity implements ResultActivity {

    private final static Logger log = Logger.getLogger(BaseActivity.class);
    /**
     * Insertion-ordered set: listeners are called in the order added, and adding the same listener
     * twice registers it once.
     */
    private final LinkedHashSet<ActivityResultListener> activityResultListeners = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale.setDefault(Settings.getInstance().getLanguage().getLocale());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        Intent intent = getIntent();
        // The launch intent is handled only on a fresh start; a recreated activity has non-null
        // savedInstanceState, so the same file is not imported again.
        if (intent != null && savedInstanceState == null)
            onNewIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents that carry data lead to an import; anything else returns after the
        // superclass call.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()))
            return;
        Uri uri = intent.getData();
        if (uri == null)
            return;
        log.info("Import route from %s", uri);
        final ContentResolver contentResolver = this.getContentResolver();
        final String mineType = contentResolver.getType(uri);
        // A file is accepted if it is typed as KML or as generic binary data, or if its scheme
        // starts with http, which covers both http and https; anything else gets the invalid-file
        // toast.
        final boolean isKml = "application/vnd.google-earth.kml+xml".equalsIgnoreCase(mineType);
        final boolean isUnknown = "application/octet-stream".equalsIgnoreCase(mineType);
        final String schemeLowerCase = uri.getScheme().toLowerCase();
        final boolean isNetwork = schemeLowerCase.startsWith("http");
        if (!isKml && !isUnknown && !isNetwork) {
            Toast.makeText(this, R.string.route_file_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        final InputStream inputStream;
        try {
            // Local content is opened here on the main thread, so a failure can be reported at
            // once; for network URIs the stream stays null and the task opens the URL in the
            // background.
            inputStream = isNetwork ? null : contentResolver.openInputStream(uri);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.route_file_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        final SimpleProgressDialog progressDialog = new SimpleProgressDialog(this, R.string.app_name, R.string.loading_route_file);
        progressDialog.show();
        // The activity itself travels as the context in the task's input and comes back in its
        // result, where onPostExecute casts it to Activity.
        new ResolverTask(progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair.create(this, Pair.create(uri, inputStream)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener gets every result, whatever its request code; filtering is left to each
        // listener.
        for (ActivityResultListener activityResultListener : activityResultListeners)
            activityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startForResult(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    @Override
    public void addActivityResultListener(ActivityResultListener activityResultListener) {
        activityResultListeners.add(activityResultListener);
    }

    @Override
    public void removeActivityResultListener(ActivityResultListener activityResultListener) {
        activityResultListeners.remove(activityResultListener);
    }

    /**
     * A static nested class, so it keeps no implicit reference to the activity, and it holds the
     * progress dialog only weakly.
     */
    private static final class ResolverTask extends AsyncTask<Pair<Context, Pair<Uri, InputStream>>, Void, Pair<Context, File>> {

        private Reference<DialogInterface> dialog;

        private ResolverTask(DialogInterface dialog) {
            this.dialog = new WeakReference<>(dialog);
        }

        @Override
        protected Pair<Context, File> doInBackground(Pair<Context, Pair<Uri, InputStream>>[] pairs) {
            final Context context = pairs[0].first;
            final Pair<Uri, InputStream> uriStreamPair = pairs[0].second;
            final Uri uri = uriStreamPair.first;
            InputStream inputStream = uriStreamPair.second;
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                // With no resolver, the stream is closed and a null file is returned, which
                // onPostExecute reports as an invalid file.
                if (contentResolver == null) {
                    IOUtils.closeQuietly(inputStream);
                    return Pair.create(context, null);
                }
                // A null stream means a network URI, so the URL is opened here, off the main
                // thread.
                if (inputStream == null) {
                    String uriString = uri.toString();
                    URL url = new URL(uriString);
                    inputStream = url.openStream();
                }
                final String fileExtension;
                final String mineType = contentResolver.getType(uri);
                final String schemeLowerCase = uri.getScheme().toLowerCase();
                final boolean networkScheme = schemeLowerCase.startsWith("http");
                // Network URIs are judged by whether the last path segment ends in kml, local ones
                // by MIME type. An application/octet-stream content URI is therefore saved as
                // .gpx.
                final boolean isKml = networkScheme ? uri.getLastPathSegment().toLowerCase().endsWith("kml") : "application/vnd.google-earth.kml+xml".equalsIgnoreCase(mineType);
                if (isKml)
                    fileExtension = ".kml";
                else
                    fileExtension = ".gpx";

                // createTempFile puts a unique part between the calvania-route prefix and the
                // extension, so repeated imports do not overwrite each other.
                final File routeFile = File.createTempFile("calvania-route", fileExtension);
                FileUtils.copyInputStreamToFile(inputStream, routeFile);
                IOUtils.closeQuietly(inputStream);
                return Pair.create(context, routeFile);
            } catch (Throwable e) {
                e.printStackTrace();
                IOUtils.closeQuietly(inputStream);
                return Pair.create(context, null);
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(final Pair<Context, File> result) {
            // The dialog may already have been collected, since only a weak reference is held, so
            // it is dismissed only while still reachable.
            final DialogInterface dialog = this.dialog.get();
            if (dialog != null)
                dialog.dismiss();
            final Activity activity = (Activity) result.first;
            final File routeFile = result.second;
            if (routeFile != null) {
                RouteImporter.load(activity, true, routeFile, new RouteImporter.RouteLoadListener() {
                    @Override
                    public void onLoadCompleted(BaseTrack track) {
                        if (track == null)
                            Toast.makeText(activity, R.string.error_loading_route_file, Toast.LENGTH_SHORT).show();
                        else {
                            // The track is cast to the type each map activity uses: Track for
                            // MapActivity, VTMTrack for VTMMapActivity. Other activities load the
                            // track but add it to no map.
                            if (activity instanceof MapActivity)
                                ((MapActivity) activity).addTrack((Track) track);
                            else if (activity instanceof VTMMapActivity)
                                ((VTMMapActivity) activity).mapInterface().getRoutesAdapter().addItem((VTMTrack) track);
                        }
                        // The confirmation snackbar is anchored to the view with id top_info, so
                        // the activity's layout must contain that view.
                        if (track != null)
                            Snackbar.make(activity.findViewById(R.id.top_info), activity.getString(R.string.route_file_loaded, track.getName()), Snackbar.LENGTH_LONG).show();
                    }
                });
            } else
                Toast.makeText(activity, R.string.route_file_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback for results that reach BaseActivity.onActivityResult; it is registered through
     * addActivityResultListener.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
