/*
 * Asks the selected CountryConfig to locate its map directory in the background and shows the
 * outcome in the view directly, with no listener. When findMapDirectory succeeds, doInBackground
 * saves the config and checks validity; onPostExecute then saves again and calls
 * onDisplayMapFound. Otherwise onPostExecute calls onDisplayMapNotFound with whether the expected
 * path is in the default directory.
 */
package de.calvania.specialpro.activities.check;

import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.utils.Logger;

/**
 * Searches for a specific map in the default directory or in the
 * parent directory of the given map file.
 */
final class SearchMapTask implements AsynchronousTask.UICallBack {

  private final Logger log = Logger.getLogger(getClass());

  private CountryConfig countryConfig;
  private CountryCheck countryCheck;
  private boolean mapValid;
  /**
   * Written in doInBackground and read in onPostExecute; mapValid stays false when no map is
   * found.
   */
  private volatile boolean mapFound;

  private final Contract.View view;

  SearchMapTask(Contract.View view) {
    this.view = view;
  }

  @Override
  public void onPreExecute() {
    view.onDisplaySearchingMap();
  }

  @Override
  public void onPostExecute() {
    view.onHideProgressDialog();

    if (mapFound) {
      // Synchronize files with the adapted settings above
      CountryConfig.saveConfig(countryConfig);

      log.info("Map check in %s: validity status is OK", countryConfig.getMapFile());
      this.view.onDisplayMapFound(countryConfig.getCountry(), countryConfig.getMapFile(), mapValid);

    } else {
      log.info("Map check in %s: unreadable", countryConfig.getMapFile());
      this.view.onDisplayMapNotFound(countryConfig.getCountry(), countryCheck.isInDefaultDirectory(countryConfig.getMapFile()));
    }
  }

  @Override
  public void onProgressUpdate() {
    // do nothing
  }

  @Override
  public void doInBackground() {
    countryCheck = CountryCheck.getInstance();
    countryConfig = CountryConfig.loadSelectedCountry();
    mapFound = countryConfig.findMapDirectory();

    if (mapFound) {
      log.info("Map in directory %s found", countryConfig.getMapFile(), mapFound);
      CountryConfig.saveConfig(countryConfig);
      // Validity is only checked for a found map, so a search that finds nothing never reports
      // validity.
      mapValid = countryCheck.isMapValid(countryConfig);
    }
  }
}
