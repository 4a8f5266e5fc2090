/*
 * Keeps a local set of ads in step with a remote JSON list, doing all network and storage work on
 * a background HandlerThread that the service owns. onStartCommand creates the image directories
 * and the thread, then posts runnableUpdate once. The runnable checks connectivity and fetches the
 * list. For new or changed ads it downloads both images, stores them, and deletes ads whose ids
 * were missing from the list. It then records the outcome under "adsUpdated" and, unless a failed
 * image download stopped it early, posts itself again 30 minutes later. A connectivity receiver
 * reposts the runnable at once when a network comes up, and the isUpdating flag keeps a second
 * immediate run from being queued.
 */
package de.calvania.specialpro.utils;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.Ad;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsService extends Service {

    /**
     * Bound to the "AdsService" HandlerThread, so every update runs there. It is created on the
     * first start command and its looper is quit in onDestroy.
     */
    private Handler updateHandler;
    /**
     * True from the moment an immediate run is posted until run() finishes. onStartCommand and the
     * receiver both check it, so only one such run is queued at a time.
     */
    private boolean isUpdating;
    private SharedPreferences preferences;
    /**
     * Static so start and stop can read it without an instance. It is set on each start command
     * and each run, and cleared in onDestroy.
     */
    private static boolean isRunning;

    public AdsService() {
        Log.i("AdsService", "constructor");
        isUpdating = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("AdsService", "onBind");
        // Started-only service; returning null means no client can bind.
        return null;
    }

    @Override
    public void onDestroy() {
        // The receiver is registered only in onStartCommand, so unregistering can throw if that
        // never ran; the empty catch swallows it.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Throwable t) {
        }
        if (updateHandler != null) {
            // Removes any pending run before quitting the looper, so the background thread can
            // end.
            updateHandler.removeCallbacks(runnableUpdate);
            updateHandler.getLooper().quit();
        }
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isRunning = true;
        Log.i("AdsService", "onStartCommand");

        // mkdirs also creates the parent ads directory, giving files/ads/landscape and
        // files/ads/portrait.
        File adsDir = new File(this.getFilesDir() + "/ads");
        File landscapeDir = new File(adsDir + "/landscape");
        File portraitDir = new File(adsDir + "/portrait");

        if (!landscapeDir.exists()) {
            landscapeDir.mkdirs();
        }

        if (!portraitDir.exists()) {
            portraitDir.mkdirs();
        }

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitNetwork().build();
        // This sets the policy of the thread calling onStartCommand, not of the background thread.
        StrictMode.setThreadPolicy(policy);
        // Supplies company_json_name for the download and receives the adsUpdated result.
        preferences = Application.getInstance().getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE);

        // onStartCommand runs for every startService call, and this check keeps it to a single
        // background thread.
        if (updateHandler == null) {
            HandlerThread updateThread = new HandlerThread("AdsService");
            updateThread.start();
            updateHandler = new Handler(updateThread.getLooper());
        }
        if (!isUpdating) {
            isUpdating = true;
            // A delay of 0 runs the update as soon as the background looper is free.
            updateHandler.postDelayed(runnableUpdate, 0);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    Runnable runnableUpdate = new Runnable() {
        // Opened by hayInternet as a reachability probe and closed in update before the JSON
        // download.
        private HttpURLConnection urlConnection;
        private VTMLocalDataSource localDataSource;

        @Override
        public void run() {
            isRunning = true;
            localDataSource = VTMLocalDataSource.getInstance();
            SharedPreferences.Editor editor = preferences.edit();
            // update() starts from true. Only a failed image download or an exception while
            // handling the list makes it false, so no network or no JSON still records true.
            if (update()) {
                editor.putBoolean("adsUpdated", true);
            } else {
                editor.putBoolean("adsUpdated", false);
            }
            editor.commit();

            // Cleared only after the commit, so a connectivity broadcast during the run cannot
            // queue a second one.
            AdsService.this.isUpdating = false;
        }

        private boolean update() {
            boolean res = true;
            // Ids seen in this list, as strings, later used to find stored ads that are no longer
            // listed.
            List<String> loadedIdList = new ArrayList<>();
            // The && short-circuit runs the probe only when some interface is connected, and
            // guarantees urlConnection is set before the disconnect below.
            if (hayRed() && hayInternet()) {
                urlConnection.disconnect();

                JSONObject adsJson = downloadJson();
                if (adsJson != null) {
                    try {
                        JSONArray adsList = adsJson.getJSONArray("ads");
                        int listSize = adsList.length();

                        for (int i = 0; i < listSize; i++) {
                            JSONObject jadAux = adsList.getJSONObject(i);
                            Ad adAux = new Ad();
                            adAux.setId(jadAux.getInt("id"));
                            adAux.setVersion(jadAux.getInt("version"));
                            adAux.setUrl(jadAux.getString("url"));
                            loadedIdList.add(jadAux.getInt("id") + "");

                            Ad dbAd = localDataSource.loadAd(adAux.getId());

                            if (dbAd != null) {
                                // Compared with !=, so any version change triggers a refresh. For
                                // example, stored 3 and listed 2 still re-downloads both images;
                                // equal versions skip the ad entirely.
                                if (dbAd.getVersion() != adAux.getVersion()) {
                                    Bitmap portraitImage = null;
                                    // Up to three attempts, stopping at the first non-null bitmap.
                                    // The setter runs on every attempt, so the ad holds the latest
                                    // result.
                                    for (int j = 0; portraitImage == null && j < 3; j++) {
                                        portraitImage = downloadImg(jadAux.getString("img-portrait"));
                                        adAux.setImgPortrait(portraitImage);
                                    }

                                    if (portraitImage == null) {
                                        // Returning here abandons the rest of the list, skips the
                                        // removal of unlisted ads and the 30-minute repost, and
                                        // makes adsUpdated false.
                                        return false;
                                    }

                                    Bitmap landscapeImage = null;
                                    for (int j = 0; landscapeImage == null && j < 3; j++) {
                                        landscapeImage = downloadImg(jadAux.getString("img-landscape"));
                                        adAux.setImgLandscape(landscapeImage);
                                    }

                                    if (landscapeImage == null) {
                                        return false;
                                    }

                                    // Both images share one name built from the id, e.g. id 12
                                    // gives "12.png".
                                    adAux.setImgName(String.valueOf(jadAux.getInt("id")).concat(".png"));
                                    adAux.storeImgPortrait(AdsService.this);
                                    adAux.storeImgLandscape(AdsService.this);
                                    // An existing row is updated, while a new ad is inserted with
                                    // storeAd in the branch below.
                                    localDataSource.updateAd(adAux);
                                }
                            } else {

                                Bitmap portraitImage = null;
                                for (int j = 0; portraitImage == null && j < 3; j++) {
                                    portraitImage = downloadImg(jadAux.getString("img-portrait"));
                                    adAux.setImgPortrait(portraitImage);
                                }

                                if (portraitImage == null) {
                                    return false;
                                }

                                Bitmap landscapeImage = null;
                                for (int j = 0; landscapeImage == null && j < 3; j++) {
                                    landscapeImage = downloadImg(jadAux.getString("img-landscape"));
                                    adAux.setImgLandscape(landscapeImage);
                                }

                                if (landscapeImage == null) {
                                    return false;
                                }

                                adAux.setImgName(String.valueOf(jadAux.getInt("id")).concat(".png"));
                                adAux.storeImgPortrait(AdsService.this);
                                adAux.storeImgLandscape(AdsService.this);
                                localDataSource.storeAd(adAux);
                            }
                        }

                        // For each ad returned for the ids seen, the image files are deleted only
                        // when deleteAd reports a removed row, so files stay while their row
                        // stays.
                        List<Ad> unused = localDataSource.loadUnusedAds(loadedIdList);
                        for (Ad ad : unused) {
                            int rowDeleted = localDataSource.deleteAd(ad);
                            if (rowDeleted != 0) {
                                ad.deleteImgLandscape(AdsService.this);
                                ad.deleteImgPortrait(AdsService.this);
                            }
                        }

                    } catch (Exception e) {
                        // Any JSON or database error ends the loop and marks the run failed. Ads
                        // already processed before it remain stored.
                        e.printStackTrace();
                        res = false;
                    }
                }
            }

            // Runs again in 30 minutes
            updateHandler.postDelayed(AdsService.this.runnableUpdate, 1800000);
            Log.i("AdsService", "updated or finished");
            return res;
        }

        // Whether any network interface is connected
        private boolean hayRed() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] redes = connectivityManager.getAllNetworkInfo();
                if (redes != null) {
                    for (NetworkInfo netInfo : redes) {
                        // One interface in the CONNECTED state is enough; CONNECTING does not
                        // count here, unlike in the receiver.
                        if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        // Whether the server can actually be reached
        private boolean hayInternet() {
            try {
                URL url = new URL("http://www.company-site.example");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "watertracker-android");
                // Three-second connect and read limits bound how long the background thread waits
                // on the probe.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                urlConnection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed probe is shown to the user and counts as no internet, so update() skips
                // the download.
                Toast.makeText(AdsService.this, R.string.connectivity_error_try_again, Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        private JSONObject downloadJson() {
            StringBuilder builder = new StringBuilder();
            // The stored name selects which JSON file is requested from the config path.
            String companyJsonName = preferences.getString("company_json_name", "");
            try {
                InputStream in = new URL("https://www.config-host.example/config/" + companyJsonName).openStream();
                Log.i("SERVICE", companyJsonName);
                BufferedReader rd = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                int cp;
                // Reads one UTF-8-decoded char at a time until end of stream, then parses the
                // whole text as a JSON object.
                while ((cp = rd.read()) != -1) {
                    builder.append((char) cp);
                }
                return new JSONObject(builder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null on an I/O or parse failure; update() then does nothing with the list and still
            // returns true.
            return null;
        }

        private Bitmap downloadImg(String uri) {
            try {
                URL url = new URL(uri);
                Log.i("ads", "begin downloading: " + uri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream is = connection.getInputStream();
                // decodeStream yields null when the data is not a decodable image, which the
                // callers' retry loops treat as a failed attempt.
                Bitmap img = BitmapFactory.decodeStream(is);
                connection.disconnect();

                Log.i("ads", "stop downloading: " + uri);
                return img;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    public static void start(Activity activity) {
        // Skips startService while the static flag says the service is running, so repeated calls
        // do not re-run onStartCommand.
        if (!AdsService.isRunning) {
            Intent adsService = new Intent(activity, AdsService.class);
            activity.startService(adsService);
        }
    }

    public static void stop(Activity activity) {
        // Only sends the stop intent while the flag says the service is running.
        if (AdsService.isRunning) {
            Intent adsService = new Intent(activity, AdsService.class);
            activity.stopService(adsService);
        }
    }

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Counts a network that is still connecting as connected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (isConnected) {
                Log.i("broadcast", "there is conectivity");
                // Skipped while an immediate run is already queued or running.
                if (!isUpdating) {
                    isUpdating = true;
                    // Drops a pending 30-minute repost first, so the runnable is not queued twice
                    // when it is posted again for right now.
                    updateHandler.removeCallbacks(runnableUpdate);
                    updateHandler.postDelayed(runnableUpdate, 0);
                }
            } else {
                Log.i("broadcast", "there is not conectivity");
            }
        }
    };
}
