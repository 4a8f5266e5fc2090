/*
 * Picks the next advertisement in rotation and gives it to a listener. doInBackground loads all
 * ads, finds the id last shown in the private Calvania-Ads preferences and keeps the ad after it,
 * wrapping to the start. onPostExecute hides the dialog and delivers that ad, which may be null.
 */
package de.calvania.specialpro.activities.check;

import android.content.Context;
import android.content.SharedPreferences;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.models.AsynchronousTask;

/**
 * Loads all advertisements from the local data source and rotates them,
 * so that each request returns the ad after the one shown last.
 */
final class LoadAdTask implements AsynchronousTask.UICallBack {

  interface LoadAdListener {
    void onAdLoaded(final Ad ad);
  }

  private Ad ad;
  private final Contract.View view;
  private final LoadAdListener listener;
  private volatile SharedPreferences preferences;

  LoadAdTask(Contract.View view, LoadAdListener listener) {
    this.view = view;
    this.listener = listener;
  }

  @Override
  public void onPreExecute() {
    view.onDisplayLoadingAd();
  }

  @Override
  public void onPostExecute() {
    view.onHideProgressDialog();
    listener.onAdLoaded(ad);
  }

  @Override
  public void onProgressUpdate() {
    // do nothing
  }

  @Override
  public void doInBackground() {
    // Rotate Ads
    if (ad == null) {
      // The preferences are opened only for one selection and dropped after it; getNextAd and its
      // helpers read this field, so it must be set before they run.
      if (preferences == null) {
        preferences = Application.getInstance().getSharedPreferences("Calvania-Ads", Context.MODE_PRIVATE);
      }

      ad = getNextAd(VTMLocalDataSource.getInstance().loadAds());
      preferences = null;
    }
  }

  private Ad getNextAd(Ad[] ads) {
    // With no ads the listener receives null and no id is stored.
    if (ads.length == 0) return null;
    // Defaults to 0 when nothing was stored; unless an ad has id 0, the loop finds no match and
    // the first ad is chosen.
    int last = getLastAdShown();

    for (int i = 0; i < ads.length; i++) {
      if (ads[i].getId() == last) {
        // Example: with ids [3, 5, 8] and last shown 8, index 3 % 3 = 0 gives id 3; last shown 5
        // gives id 8.
        int next = i + 1;
        // Continue with the ad after the last shown one
        return updateNextAd(ads, next % ads.length);
      }
    }

    // The last id is not in the list, on a first run or after that ad was removed, so rotation
    // restarts at index 0.
    return updateNextAd(ads, 0);
  }

  private Ad updateNextAd(Ad[] ads, int atIndex) {
    // The chosen id is recorded before it is returned, so the next run continues after this ad.
    preferences.edit().putInt("lastAdShown", ads[atIndex].getId()).apply();

    return ads[atIndex];
  }

  private int getLastAdShown() {
    return preferences.getInt("lastAdShown", 0);
  }

}
