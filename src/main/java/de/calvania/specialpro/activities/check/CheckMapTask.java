/*
 * Determines in a background pass whether the selected country's map is present and valid, then
 * reports the result to a listener. doInBackground loads the selected CountryConfig and checks
 * whether the map is valid or downloaded. If neither holds and the map lies outside the base
 * directory, it looks for the map file name through FileBuilder; when that file exists, it resets
 * the map directory and checks again. The fields countryConfig, countryCheck, mapValid and
 * mapExists carry these results to onPostExecute, so it must run after doInBackground.
 * onPostExecute saves the config, probes write access and calls onMapFound, or else it calls
 * onMapNotFound.
 */
package de.calvania.specialpro.activities.check;

import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;

import java.io.File;

/**
 * Checks whether the map of the selected country exists and is valid,
 * falling back to the default map location if it is not found.
 */
final class CheckMapTask implements AsynchronousTask.UICallBack {

  interface CheckMapListener {
    /**
     * Executed after the method {@link #doInBackground()} finishes its work and
     * the map has been found in {@link CountryConfig#getMapFile()}.
     * The validity is checked {@link CheckMapTask#doInBackground()}.
     *
     * @param ccc             Country for that map
     * @param mapValid        True if the map is valid
     * @param writeAccessTest True if the write warning is enabled and the map file is not writable
     */
    void onMapFound(Country ccc, boolean mapValid, boolean writeAccessTest);

    /**
     * Executed, when the map has not been found after all
     *
     * @param ccc                         Country for that map
     * @param mapFileInDefaultTestStorage True if the map file is in the default directory
     */
    void onMapNotFound(Country ccc, boolean mapFileInDefaultTestStorage);
  }

  private final Logger log = Logger.getLogger(getClass());

  private CountryConfig countryConfig;
  private CountryCheck countryCheck;
  /**
   * Set in doInBackground; a valid map always counts as existing, so mapValid true implies
   * mapExists true.
   */
  private boolean mapValid;
  private boolean mapExists;

  private final Contract.View view;
  private final CheckMapListener listener;

  CheckMapTask(Contract.View view, CheckMapListener listener) {
    this.view = view;
    this.listener = listener;
  }

  @Override
  public void onPreExecute() {
    view.onDisplayCheckingFiles();
  }

  @Override
  public void onPostExecute() {
    // The dialog is hidden before either listener callback runs, whichever branch follows.
    view.onHideProgressDialog();

    if (mapExists) {
      // Synchronize files with the adapted settings above
      CountryConfig.saveConfig(countryConfig);

      log.info("Using map in %s", countryConfig.getMapFile());

      /*
       * Perform the check for write permissions of the map file
       */
      boolean writeAccessTest = Settings.getInstance().isWriteWarningEnabled();
      // writeAccessTest ends true only when the warning setting is on and the probe in
      // Storage.hasWritePermission fails; with the setting off the probe is skipped and false is
      // passed.
      if (writeAccessTest) {
        writeAccessTest = !Storage.hasWritePermission(countryConfig.getMapFile());
      }

      listener.onMapFound(countryConfig.getCountry(), mapValid, writeAccessTest);

    } else {
      log.info("Unable to read map file in %s", countryConfig.getMapFile());
      // The second argument tells the listener whether the missing map's configured path is in the
      // default directory.
      listener.onMapNotFound(countryConfig.getCountry()
          , countryCheck.isInDefaultDirectory(countryConfig.getMapFile())
      );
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
    mapValid = countryCheck.isMapValid(countryConfig);
    // A valid map counts as existing even if isMapDownloaded would say no; otherwise existence
    // falls back to the downloaded check alone.
    mapExists = mapValid || countryCheck.isMapDownloaded(countryConfig);

    // The fallback search runs only for a missing map whose configured path is outside the base
    // directory; a map expected in the base directory is reported missing as it stands.
    if (!mapExists && !countryCheck.isInBaseDirectory(countryConfig.getMapFile())) {
      log.info("Map %s not found in %s. Checking %s...");

      // Not found
      File nextCheck = FileBuilder.getFile(countryConfig.getCountry().getMapFileName());
      if (CountryCheck.fileExists(nextCheck)) {
        log.info("Map found in %s!");

        // Found
        countryConfig.resetMapDirectory();
        // The checks are repeated against the reset directory, and the config is saved at once so
        // the new location persists, and onPostExecute saves it again if the map now exists.
        mapValid = countryCheck.isMapValid(countryConfig);
        mapExists = mapValid || countryCheck.isMapDownloaded(countryConfig);
        CountryConfig.saveConfig(countryConfig);

      } else {
        log.info("Map not found in %s", nextCheck);
      }

    }

    log.info("Map %s [%s] exists [%s], is valid [%s]"
        , countryConfig.getCountry().getCountryName()
        , countryConfig.getMapFile()
        , mapExists
        , mapValid);
  }
}
