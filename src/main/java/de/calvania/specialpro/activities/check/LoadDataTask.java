/*
 * Parses the selected country's data file in the background while a progress dialog shows progress
 * and time left. onPreExecute gets the dialog from the view and registers an ETA listener. That
 * listener copies current, max and time left into volatile fields and asks the task's listener for
 * a progress update; onProgressUpdate then pushes those values into the dialog. doInBackground
 * reads the file, unzipping it when it ends in .dat, through FileLoader and deletes it on failure.
 * onPostExecute dismisses the dialog, reports the result and clears all ETA listeners.
 */
package de.calvania.specialpro.activities.check;

import android.app.ProgressDialog;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;

import de.calvania.specialpro.R;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileLoader;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.utils.ETA;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.zip4j.ZipUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Loading huge Maps takes some Minutes, so we need to run this process
 * as an asynchronous task.
 */
final class LoadDataTask implements AsynchronousTask.UICallBack {

  interface LoadDataListener {
    // Executed on {@link LoadDataTask#onPostExecute()}
    void onDataLoaded(boolean dataLoaded);

    // Executed when the ETA of the loading progress is updated
    void onLoadDataProgressUpdated();
  }

  private final Logger log = Logger.getLogger(getClass());
  private final Contract.View view;
  private final LoadDataListener listener;

  /**
   * Written by the ETA callback and read by onProgressUpdate, hence volatile. max and
   * estimatedTimeLeft start at -1, so no ETA text appears before the first update.
   */
  private volatile int current;
  private volatile int max = -1;
  private volatile int estimatedTimeLeft = -1;

  /**
   * elapsedRealtime of the last message change; it starts at 0, so a positive estimate normally
   * passes the one-second throttle on the first update.
   */
  private volatile long lastUpdate;
  private volatile boolean result;
  private String dialogMessage;
  private ProgressDialog dialog;

  LoadDataTask(Contract.View view, LoadDataListener listener) {
    this.view = view;
    this.listener = listener;
  }

  @Override
  public void onPreExecute() {
    dialog = view.onCreateDataLoading();
    dialogMessage = dialog.getContext().getString(R.string.wait_loading_data);
    // we must add the estimated minutes and seconds
    dialogMessage += "\nETA %02d:%02ds";
    ETA.addListener(new ETA.ETAListener() {
      @Override
      public void onETAUpdated(String key, long estimatedTimeLeft, long current, long max) {
        // The long values are narrowed to int; estimatedTimeLeft is treated as milliseconds in
        // onProgressUpdate.
        LoadDataTask.this.current = (int) current;
        LoadDataTask.this.max = (int) max;
        LoadDataTask.this.estimatedTimeLeft = (int) estimatedTimeLeft;

        // Notifies the main thread to change the ProgressBar
        listener.onLoadDataProgressUpdated();
      }
    });
  }

  @Override
  public void onPostExecute() {
    view.onDismissProgressDialog();
    listener.onDataLoaded(result);
    // Clears every ETA listener, not only this task's, after the result is delivered.
    ETA.clearListeners();
  }

  @Override
  public void onProgressUpdate() {
    if (dialog != null && dialog.isShowing()) {
      // Before any ETA update max is still -1; it is only set when it changes.
      if (dialog.getMax() != max) {
        dialog.setMax(max);
      }

      dialog.setProgress(current);

      long currentTimeMillis = SystemClock.elapsedRealtime();
      // The message changes at most once per second and only with a positive estimate. Example:
      // 125000 ms gives eta 125, so 2 minutes and 5 seconds, shown as ETA 02:05s.
      if ((currentTimeMillis - lastUpdate >= 1000) && estimatedTimeLeft > 0) {
        lastUpdate = currentTimeMillis;
        int eta = estimatedTimeLeft / 1000;
        int minutes = eta / 60;
        int seconds = eta - (minutes * 60);
        dialog.setMessage(String.format(dialogMessage, minutes, seconds));
      }
    }
  }

  @Override
  public void doInBackground() {
    CountryConfig countryConfig = CountryConfig.loadSelectedCountry();
    File datFile = countryConfig.getDatFile();
    Country country = countryConfig.getCountry();
    String countryCode = country.getCountryCode();

    log.info("Start parsing file %s for country %s"
        , datFile
        , country.getCountryName());

    // .dat files are zipped, every other file is read directly
    try {
      // The match ignores case, so DATA.DAT is also read through ZipUtils.read; any other name is
      // opened as a plain stream.
      if (datFile.getName().toLowerCase().endsWith(".dat")) {
        result = FileLoader.loadData(countryCode, ZipUtils.read(datFile), datFile.getName());
      } else {
        result = FileLoader.loadData(countryCode, new FileInputStream(datFile), datFile.getName());
      }

    } catch (Throwable t) {
      // Catching Throwable also covers errors, not only exceptions; the failure goes to the log
      // and Crashlytics before the result is set to false.
      this.log.error(t, "Error parsing file %s for country %s"
          , datFile
          , country.getCountryName());

      Crashlytics.log("path " + datFile + " cc " + countryCode);
      Crashlytics.logException(t);

      result = false; // we need to display the error
    }

    // A file that failed, by exception or by FileLoader returning false, is deleted;
    // onDataLoaded(false) follows whether or not deletion succeeds.
    if (!result) {
      if (datFile.delete()) {
        log.info("Corrupt file %s was deleted", datFile);
      } else {
        log.warn("Corrupt file %s could not be deleted", datFile);
      }
    }
  }
}
