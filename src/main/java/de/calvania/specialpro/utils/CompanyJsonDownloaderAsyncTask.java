/*
 * Fetches a company JSON document over HTTP on a background thread, parses the company fields and
 * each ad, stores every ad through LocalDataSource, and queues each image load onto the main
 * thread. Completion relies on a counter that starts at one. Each queued image adds one, and each
 * Glide callback takes one away. onPostExecute takes away the initial one, so bridge fires only
 * when that hold and every image are done. bridge is called on both the success path and the
 * failure path, so it must be assigned before the task finishes.
 */
package de.calvania.specialpro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.models.Company;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a company JSON by name, fills a Company and its ads, stores each ad, and loads all
 * images through Glide. Completion is reported through bridge once the last image arrives; a
 * failed download or image is reported as null.
 */
public class CompanyJsonDownloaderAsyncTask extends AsyncTask<Void, Void, Company> {
    private String jsonName;
    private String result = "";
    // One count is held until onPostExecute, so completion waits until every image is queued.
    private int imagesDownloaded = 1;
    private int requestCode;
    private Company company;
    public AsyncJsonCompanyResponse bridge;
    private Context context;
    private LocalDataSource localDataSource;

    /**
     * Creates the landscape and portrait ad directories under the app's files directory before any
     * ad image is stored; mkdirs also creates the parent "ads" directory when it is missing.
     */
    public CompanyJsonDownloaderAsyncTask(String jsonName, int requestCode, Context context) {
        this.jsonName = jsonName;
        this.requestCode = requestCode;
        this.context = context;

        localDataSource = LocalDataSource.getInstance();

        final File adsDir = new File(this.context.getFilesDir() + "/ads");
        final File adsLandscapeDir = new File(adsDir + "/landscape");
        final File adsPortraitDir = new File(adsDir + "/portrait");

        if (!adsLandscapeDir.exists()) {
            adsLandscapeDir.mkdirs();
        }
        if (!adsPortraitDir.exists()) {
            adsPortraitDir.mkdirs();
        }
    }

    @Override
    protected Company doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url("https://www.company-data.example/maps/" + jsonName).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // If execute succeeds but reading the body throws, response is non-null but result
            // still gets the marker, so the check below catches both failure points.
            result = response.body().string();

        } catch (IOException e) {
            e.printStackTrace();
            result = "E001";
        }

        // "E001" marks a failed request. Null is returned and onPostExecute reports it.
        if (result.equals("E001") || response == null) {
            return null;
        }

        company = new Company();
        try {
            // The source is opened before parsing so storeAd can write inside the loop; a missing
            // key throws JSONException, the method returns null, and ads stored before that key
            // stay stored.
            localDataSource.open();

            JSONObject companyJsonObj = new JSONObject(result);
            JSONObject jCompObj = companyJsonObj.getJSONObject("company");

            company.setName(jCompObj.getString("name"));
            company.setInfo(jCompObj.getString("info"));
            company.setUrl(jCompObj.getString("url"));
            company.setConfigPass(jCompObj.getString("config-pass"));
            company.setVersion(jCompObj.getInt("version"));

            // downloadImg only posts a Runnable to the main looper and returns at once, so the
            // bitmaps are set on the object later, on the main thread.
            downloadImg(company, jCompObj.getString("icon"), ImageType.ICON);
            downloadImg(company, jCompObj.getString("splash-landscape"), ImageType.SPLASH_LANDSCAPE);
            downloadImg(company, jCompObj.getString("splash-portrait"), ImageType.SPLASH_PORTRAIT);

            company.setStyle(companyJsonObj.getJSONObject("style"));

            JSONArray jAdsJsonArray = companyJsonObj.getJSONArray("ads");
            int adsCount = jAdsJsonArray.length();
            if (adsCount > 0) {
                for (int i = 0; i < adsCount; i++) {
                    Ad ad = new Ad();
                    JSONObject jAd = jAdsJsonArray.getJSONObject(i);

                    ad.setId(jAd.getInt("id"));
                    ad.setVersion(jAd.getInt("version"));
                    ad.setUrl(jAd.getString("url"));
                    // The image name is derived from the id, so an ad with id 12 gets "12.png".
                    ad.setImgName(String.valueOf(jAd.getInt("id")).concat(".png"));

                    downloadImg(ad, jAd.getString("img-portrait"), ImageType.AD_PORTRAIT);
                    downloadImg(ad, jAd.getString("img-landscape"), ImageType.AD_LANDSCAPE);

                    // The ad row is stored before its bitmaps exist; the image files are written
                    // separately by storeImgPortrait and storeImgLandscape in the Glide callback.
                    localDataSource.storeAd(ad);
                }
            }

            // The returned Company is not complete yet: its icon and splash bitmaps arrive through
            // the Glide callbacks.
            return company;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // On a JSON or SQL failure onPostExecute reports null at once; the initial hold is then
        // never released, so image callbacks already queued cannot bring the counter to zero and
        // do not call bridge again.
        return null;
    }

    @Override
    protected void onPostExecute(Company company) {
        super.onPostExecute(company);
        if (company != null) {
            // Releases the initial hold; if every image callback has already run, this call is the
            // one that reports the company.
            imageFinished();
        } else {
            bridge.companyDownloaded(null, requestCode);
        }
    }

    private void downloadImg(final Object fillingObject, final String imgUrl, final ImageType imageType) {
        // The increment and all the Glide callbacks run on the main looper, so imagesDownloaded is
        // changed on one thread only.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Counts pending images on the main thread, where the Glide callbacks count them
                // down. A company with two ads counts 3 + 2 * 2 = 7.
                imagesDownloaded++;
                // DiskCacheStrategy.NONE skips Glide's disk cache, so every run fetches the images
                // over the network again.
                Glide.with(context)
                        .load(imgUrl)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                Log.d("Glide", "Ready");
                                // fillingObject is cast to Ad for the two ad types and to Company
                                // for the other three, so callers must pass an object that matches
                                // the imageType.
                                if (imageType == ImageType.AD_PORTRAIT) {
                                    ((Ad) fillingObject).setImgPortrait(resource);
                                    ((Ad)fillingObject).storeImgPortrait(context);
                                }
                                if (imageType == ImageType.AD_LANDSCAPE) {
                                    ((Ad) fillingObject).setImgLandscape(resource);
                                    ((Ad)fillingObject).storeImgLandscape(context);
                                }
                                if (imageType == ImageType.ICON) {
                                    ((Company) fillingObject).setIcon(resource);
                                }
                                if (imageType == ImageType.SPLASH_PORTRAIT) {
                                    ((Company) fillingObject).setSplashPortrait(resource);
                                }
                                if (imageType == ImageType.SPLASH_LANDSCAPE) {
                                    ((Company) fillingObject).setSplashLandscape(resource);
                                }
                                imageFinished();

                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // Clears the shared field, so the final imageFinished call reports
                                // null even if the other images load.
                                company = null;
                                imageFinished();
                            }
                        });
            }
        });
    }

    private void imageFinished() {
        imagesDownloaded--;
        // all pending images are loaded
        if (imagesDownloaded == 0) {
            Log.d("Glide", "Download finished");
            bridge.companyDownloaded(company, requestCode);
        }
    }

    private enum ImageType {
        ICON, SPLASH_LANDSCAPE, SPLASH_PORTRAIT, AD_LANDSCAPE, AD_PORTRAIT
    }
}
