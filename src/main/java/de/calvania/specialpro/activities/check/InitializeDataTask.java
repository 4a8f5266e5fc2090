/*
 * Loads the selected country's configuration off the UI thread and hands it to a listener.
 * onPreExecute shows the checking dialog, doInBackground stores the CountryConfig in a field, and
 * onPostExecute hides the dialog and passes that field on, so it depends on doInBackground having
 * run first.
 */
package de.calvania.specialpro.activities.check;

import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.models.AsynchronousTask;

/**
 * Loads all information for the current selected country
 */
final class InitializeDataTask implements AsynchronousTask.UICallBack {

  interface InitializeDataListener {
    void onDataReady(final CountryConfig ccc);
  }

  private CountryConfig countryConfig;
  private final Contract.View view;
  private final InitializeDataListener listener;

  InitializeDataTask(Contract.View view, InitializeDataListener listener) {
    this.view = view;
    this.listener = listener;
  }

  @Override
  public void onPreExecute() {
    view.onDisplayCheckingFiles();
  }

  @Override
  public void onPostExecute() {
    view.onHideProgressDialog();
    listener.onDataReady(countryConfig);
  }

  @Override
  public void onProgressUpdate() {
    // do nothing
  }

  @Override
  public void doInBackground() {
    countryConfig = CountryConfig.loadSelectedCountry();
  }
}
