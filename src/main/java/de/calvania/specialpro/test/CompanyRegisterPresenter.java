/*
 * Downloads a JSON description of a company and its ads, fetches every image it references on
 * separate threads, and once all images are in, stores the company and marks it configured in
 * shared preferences. The constructor creates the image directories and gets the local data
 * source. initialize() must run next: it clears stored companies and ads, creates a fresh
 * OkHttpController and starts the JSON download. configureCompanyInfo and configureAds queue one
 * download task per image and start them all. Each OkhttpImageDownloader fills its Company or Ad
 * and reports back. The last report either signals a connectivity error or calls
 * finishCompanyConfiguration, and results reach the view through ICompanyRegisterView callbacks.
 */
package de.calvania.specialpro.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyRegisterPresenter implements ICompanyRegisterPresenter {

    /**
     * Cached parsed document: while it is non-null, downloadCompanyJson skips the network and
     * reuses it, so calling initialize again on the same presenter parses the same data.
     */
    private JSONObject companyJson = null;
    private ICompanyRegisterView view;
    /**
     * Replaced on every initialize, so its task list and task codes start from empty;
     * configureCompanyInfo needs initialize to have set it first.
     */
    private OkHttpController okHttpController;
    private Company company;
    private Context context;
    /**
     * Written to preferences under "company_json_name" only when configuration succeeds.
     */
    private final static String PRO_JSON_NAME = "proversion.json";
    private VTMLocalDataSource localDataSource;

    private static final Logger log = Logger.getLogger(CompanyRegisterPresenter.class);


    public CompanyRegisterPresenter(ICompanyRegisterView iCompanyRegisterView) {
        this.view = iCompanyRegisterView;
        // The view must also be a Context; any other implementation fails here with
        // ClassCastException. This assignment has to come before initializeDirectories, which
        // reads context.
        context = (Context) iCompanyRegisterView;
        initializeDirectories();
        this.localDataSource = VTMLocalDataSource.getInstance();
    }

    @Override
    public void initialize() {
        Log.d("Presenter", "initialize");

        Log.d("Presenter", "Number of active threads from the given thread: "  + Thread.activeCount());

        view.initializeDialogs();
        // Stored companies and ads are deleted before new ones are written, so the stores filled
        // later by configureAds and finishCompanyConfiguration start empty; a failure here is only
        // printed and setup continues.
        clearCompanyInfoPreloaded();
        okHttpController = new OkHttpController();
        downloadCompanyJson();
    }

    private void clearCompanyInfoPreloaded() {
        Log.d("Presenter", "clearCompanyInfoPreloaded");
        try{
            localDataSource.deleteCompanies();
            localDataSource.deleteAds();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void initializeDirectories() {
        Log.d("Presenter", "initializeDirectories");
        // Creates files/ads/landscape and files/ads/portrait, and mkdirs also creates the ads
        // parent. Directories that already exist are left as they are, and the mkdirs result is
        // not checked.
        final File companyDirectoryRoot = new File(context.getFilesDir() + "/ads");
        final File companyDirectoryMobile = new File(companyDirectoryRoot + "/landscape");
        final File companyDirectoryTablet = new File(companyDirectoryRoot + "/portrait");
        if (!companyDirectoryMobile.exists()) {
            companyDirectoryMobile.mkdirs();
        }
        if (!companyDirectoryTablet.exists()) {
            companyDirectoryTablet.mkdirs();
        }
    }

    private void downloadCompanyJson() {
        Log.d("Presenter", "downloadCompanyJson");
        if (companyJson == null) {

            // The request runs on the thread pool executor, and onPostExecute runs on the main
            // thread, so the view callbacks and configureCompanyInfo run there. Both IOException
            // and JSONException end as null, so a body that is not a JSON object is also reported
            // through onConnectivityError.
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url("https://www.proversion-charts.example/promaps/proversion.json")
                            .build();

                    try {
                        Response response = client.newCall(request).execute();

                        JSONObject object = new JSONObject(response.body().string());

                        return object;
                    } catch (IOException | JSONException e) {
                        log.error(e, "error downloading json from %s", "https://www.proversion-charts.example/promaps/proversion.json");
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object object) {
                    if (object != null) {
                        view.onJsonDownloaded();
                        // Cached only on success, so a later attempt after an error downloads
                        // again.
                        companyJson = (JSONObject) object;
                        configureCompanyInfo(companyJson);
                    } else {
                        view.onConnectivityError();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            view.onJsonDownloaded();
            configureCompanyInfo(companyJson);
        }

    }

    /**
     * Any missing required key in "company" throws JSONException and leads to onJsonParsingError.
     * Because startDownload is reached only through configureAds, images already queued before the
     * failure are never fetched. "style" is optional.
     */
    private void configureCompanyInfo(final JSONObject jsonFile) {
        Log.d("Presenter", "configureCompanyInfo");
        JSONObject companyJson;
        JSONArray adsJsonArray;
        // Assigned before parsing; the downloader threads put the icon and splash bitmaps into
        // this object.
        this.company = new Company();

        try {
            companyJson = jsonFile.getJSONObject("company");

            company.setName(companyJson.getString("name"));
            company.setInfo(companyJson.getString("info"));
            company.setUrl(companyJson.getString("url"));
            company.setConfigPass(companyJson.getString("config-pass"));
            company.setVersion(companyJson.getInt("version"));
            if (jsonFile.has("style")) company.setStyle(jsonFile.getJSONObject("style"));

            // On a fresh controller these three company images get task codes 1, 2 and 3, ahead of
            // every ad image.
            okHttpController.add(companyJson.getString("icon"), company, ImageType.ICON);
            okHttpController.add(companyJson.getString("splash-landscape"), company, ImageType.SPLASH_LANDSCAPE);
            okHttpController.add(companyJson.getString("splash-portrait"), company, ImageType.SPLASH_PORTRAIT);

            adsJsonArray = jsonFile.getJSONArray("ads");
            configureAds(adsJsonArray);


        } catch (JSONException e) {
            log.error(e, "error parsing json from %s. %s.", "https://www.proversion-charts.example/promaps/proversion.json", jsonFile);
            e.printStackTrace();
            view.onJsonParsingError();
        }
    }

    /**
     * Each ad queues two image tasks and is stored right away, before its images arrive. A parse
     * failure skips the rest of that ad only. Tasks queued before the failure stay queued: with
     * "img-landscape" missing, the portrait task remains but the ad is not stored.
     */
    private void configureAds(JSONArray adsJsonArray) {
        Log.d("Presenter", "configureAds");
        JSONObject jsonObject;
        Ad currentAd;
        int adCount = adsJsonArray.length();
        // With an empty ads array only the company images are fetched.
        if (adCount > 0) {
            for (int index = 0; index < adCount; index++) {
                try {
                    currentAd = new Ad();
                    jsonObject = adsJsonArray.getJSONObject(index);
                    currentAd.setId(jsonObject.getInt("id"));
                    currentAd.setVersion(jsonObject.getInt("version"));
                    currentAd.setUrl(jsonObject.getString("url"));
                    // The image name comes from the id; for example, id 7 gives "7.png".
                    currentAd.setImgName(String.valueOf(jsonObject.getInt("id")) + ".png");

                    okHttpController.add(jsonObject.getString("img-portrait"), currentAd, ImageType.AD_PORTRAIT);
                    okHttpController.add(jsonObject.getString("img-landscape"), currentAd, ImageType.AD_LANDSCAPE);
                    localDataSource.storeAd(currentAd);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Every task must be queued before this call, because startDownload takes a snapshot of
        // the task map and initialTaskCount is the count that completion waits for.
        okHttpController.startDownload();
    }

    /**
     * Runs on the downloader thread whose report was last, while it holds the controller's lock,
     * so view.configurationFinished is called from that thread.
     */
    private void finishCompanyConfiguration() {
        Log.d("Presenter", "finishCompanyConfiguration");
        SharedPreferences sp = Application.getInstance().getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        try {
            // The company is stored first, then its three images. Preference edits are committed
            // only at the end, so an exception at any step leaves no partial flags:
            // invalidateCompanyConfiguration resets them, and configurationFinished is not called.
            localDataSource.storeCompany(company);

            Company.storeImg(Company.LANDSCAPE, company.getSplashLandscape(), context);
            Company.storeImg(Company.PORTRAIT, company.getSplashPortrait(), context);
            Company.storeImg(Company.ICON, company.getIcon(), context);

            editor.putBoolean("company_configured", true);
            editor.putString("company_json_name", PRO_JSON_NAME);
            editor.putString("background-color", company.getStyleValue("background-color"));
            editor.putBoolean("adsUpdated",true);
            editor.commit();

            view.configurationFinished();
        } catch (Exception e) {
            invalidateCompanyConfiguration();
        }
    }

    /**
     * Sets both flags to false and blanks the stored names; the view is not notified.
     */
    private void invalidateCompanyConfiguration() {
        Log.d("Presenter", "invalidateCompanyConfiguration");
        SharedPreferences sp = Application.getInstance().getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("company_configured", false);
        editor.putBoolean("adsUpdated",false);
        editor.putString("company_json_name", "");
        editor.putString("company_style", "");
        editor.commit();
    }

    /**
     * Keeps queued image downloads in a map keyed by the task code as a string. Successful tasks
     * are removed and failed ones stay, so when the last report arrives the map's size shows
     * whether any failed. Example: 3 company images and 2 ads make 7 tasks. If one fails,
     * tasksFinished reaches 7 with 1 entry left, and onConnectivityError fires.
     */
    private class OkHttpController {

        /**
         * Incremented once per add; tasksFinished counts reports of either outcome.
         */
        private int initialTaskCount = 0;
        private int tasksFinished = 0;

        private HashMap<String, HashMap<String, Object>> requestInfoList;

        public OkHttpController() {

            requestInfoList = new HashMap<String, HashMap<String, Object>>();
            initialTaskCount = requestInfoList.size();

        }

        public void add(String url, Object fillingObject, ImageType imageType) {
            HashMap<String, Object> requestInfo = new HashMap<String, Object>();

            // Codes are the current size plus one (1, 2, 3 and so on). Nothing is removed while
            // tasks are being queued, so codes stay distinct.
            int taskCode = requestInfoList.size() + 1;
            String taskCodeStr = String.valueOf(taskCode);

            requestInfo.put("url", url);
            requestInfo.put("fillingObject", fillingObject);
            requestInfo.put("imageType", imageType);
            requestInfo.put("code", taskCode);

            requestInfoList.put(taskCodeStr, requestInfo);

            initialTaskCount++;
        }

        public void startDownload() {

            Log.d("OkHttpController", "starting download process...");

            // Copies the entries before any thread starts, so removals by finished threads cannot
            // affect this loop.
            List<HashMap<String, Object>> pendingRequestInfoList = new LinkedList<>(requestInfoList.values());
            HashMap<String, Object> currentRequestInfo;
            for (int i = 0; i < pendingRequestInfoList.size(); i++) {
                currentRequestInfo = pendingRequestInfoList.get(i);
                // Starts one thread per image, and all of them run at the same time.
                new OkhttpImageDownloader(currentRequestInfo, this).start();
            }

        }

        // the report methods are called concurrently by the downloader threads
        public synchronized void reportTaskFinishedSuccessfully(int task) {
            Log.i("OkHttpController", "task " + task + " finished successfully");

            // Removing the entry is what marks success; reportTaskFinished counts what is left.
            requestInfoList.remove(String.valueOf(task));
            reportTaskFinished();

        }

        public synchronized void reportTaskFinishedUnsuccessfully(int task) {
            Log.i("OkHttpController", "task " + task + " finished unsuccessfully");
            String taskStr = String.valueOf(task);
            // A failed task's entry is still in the map, so its URL can be logged; the code string
            // is the fallback.
            HashMap<String, Object> currentRequestInfo = requestInfoList.get(taskStr);
            String url = (currentRequestInfo != null && currentRequestInfo.containsKey("url"))
                    ? (String) currentRequestInfo.get("url") : taskStr;

            log.error("error downloading %s", url);

            reportTaskFinished();

        }

        public synchronized void reportTaskFinished() {
            tasksFinished++;
            Log.i("OkHttpController", "tasksFinished: " + tasksFinished + " tasksCount: " + initialTaskCount);
            // Exact equality, so the outcome is decided once, on the report that brings the count
            // up to the number of queued tasks.
            if (tasksFinished == initialTaskCount) {

                if (requestInfoList.size() > 0) {
                    view.onConnectivityError();
                } else {

                    finish();

                }

            }

        }

        public void finish() {
            Log.i("OkHttpController", "finishing download process...");
            finishCompanyConfiguration();
        }
    }

    /**
     * Downloads one image on its own thread and makes up to 5 attempts. An IOException, including
     * a non-success HTTP status, retries; a RuntimeException stops at once. Success is reported
     * inside the loop and failure once after it, so each thread reports exactly one outcome.
     */
    private class OkhttpImageDownloader extends Thread {

        private HashMap<String, Object> requestInfo;
        private OkHttpController controller;

        public OkhttpImageDownloader(HashMap<String, Object> requestInfo, OkHttpController controller) {
            this.requestInfo = requestInfo;
            this.controller = controller;
        }

        @Override
        public void run() {
            boolean imageDownloaded = false;
            int attempts = 0;
            int maxAttempts = 5;
            while (imageDownloaded == false && attempts < maxAttempts) {
                attempts++;

                try {
                    Log.i("OkHttpImageDownloader", "Downloading image attempt " + attempts + " code: " + requestInfo.get("code") + " url: " + requestInfo.get("url"));
                    OkHttpClient client = new OkHttpClient();


                    Request request = new Request.Builder()
                            .url((String) requestInfo.get("url"))
                            .build();

                    Response response = client.newCall(request).execute();
                    // Makes statuses such as 404 count as a failed attempt and retry, the same as
                    // network errors.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());

                    byte[] bytePic = response.body().bytes();
                    // decodeByteArray returns null when the bytes are not a decodable image, and
                    // that null is passed on to the setters as it is.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytePic, 0, bytePic.length);

                    // Ad images are written to storage immediately by the Ad itself; company
                    // images are only held in memory until finishCompanyConfiguration stores them.
                    if (requestInfo.get("imageType") == ImageType.AD_PORTRAIT) {
                        ((Ad) requestInfo.get("fillingObject")).setImgPortrait(bitmap);
                        ((Ad) requestInfo.get("fillingObject")).storeImgPortrait(context);
                    }
                    if (requestInfo.get("imageType") == ImageType.AD_LANDSCAPE) {
                        ((Ad) requestInfo.get("fillingObject")).setImgLandscape(bitmap);
                        ((Ad) requestInfo.get("fillingObject")).storeImgLandscape(context);
                    }
                    if (requestInfo.get("imageType") == ImageType.ICON) {
                        ((Company) requestInfo.get("fillingObject")).setIcon(bitmap);
                    }
                    if (requestInfo.get("imageType") == ImageType.SPLASH_PORTRAIT) {
                        ((Company) requestInfo.get("fillingObject")).setSplashPortrait(bitmap);
                    }
                    if (requestInfo.get("imageType") == ImageType.SPLASH_LANDSCAPE) {
                        ((Company) requestInfo.get("fillingObject")).setSplashLandscape(bitmap);
                    }

                    imageDownloaded = true;

                    // imageDownloaded is set before the report so the loop ends after this
                    // attempt.
                    controller.reportTaskFinishedSuccessfully((int) requestInfo.get("code"));

                } catch (IOException e1) {
                    Log.i("OkHttpImageDownloader", "download failed image code: " + requestInfo.get("code") + " url: " + requestInfo.get("url"));
                } catch (RuntimeException e2) {
                    // A RuntimeException, such as a ClassCastException or a URL that
                    // Request.Builder rejects, ends the attempts at once; the failure is reported
                    // after the loop.
                    Log.e("OkHttpImageDownloader", "image failed code: " + requestInfo.get("code") + " url: " + requestInfo.get("url"), e2);
                    break;
                }
            }

            if (imageDownloaded == false) {
                controller.reportTaskFinishedUnsuccessfully((int) requestInfo.get("code"));
            }
        }

    }

    /**
     * Tells the downloader which field of the filling object receives the bitmap, and whether that
     * object is a Company or an Ad.
     */
    private enum ImageType {
        ICON,
        SPLASH_LANDSCAPE,
        SPLASH_PORTRAIT,
        AD_LANDSCAPE,
        AD_PORTRAIT
    }

}
