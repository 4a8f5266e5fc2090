/*
 * Declares the two sides of the check screen. View shows ads, map state, progress dialogs and
 * pickers for storage and country. Presenter receives user actions such as checking data, changing
 * storage or country, and searching for or downloading the map. The tasks in this package call
 * View from their lifecycle callbacks, e.g. onDisplayCheckingFiles before their work and
 * onHideProgressDialog after it, so an implementation must pair showing and hiding its dialog.
 * Storage values passed here carry a root directory, its free space and a display label.
 */
package de.calvania.specialpro.activities.check;

import android.app.DownloadManager;
import android.app.ProgressDialog;

import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.models.Ad;

import java.io.File;

/**
 * Contract between the check view and its presenter
 */
public interface Contract {

  interface View {
    void onDisplayAd(final Ad ad);

    void onDisplayMapDeletable(final Country ccc, boolean deletable);

    /**
     * Displays a message that we cannot write to the map file
     */
    void onDisplayCanNotWriteError();

    /**
     * Displays the map in the current directory and its state
     *
     * @param ccc         Country
     * @param mapFile     Full or relative path to the map file
     * @param mapValidity True if the map has a correct map version
     */
    void onDisplayMapFound(final Country ccc, File mapFile, boolean mapValidity);

    /**
     * Displays that the map could not be read, it may be corrupted
     *
     * @param ccc Country
     */
    void onDisplayMapCorrupt(Country ccc);

    /**
     * Executed, when the map could not be found in the default directories
     *
     * @param ccc                          Country for that map
     * @param mapFileIsInDefaultDirectory: true if the mapFile is in the default directory
     */
    void onDisplayMapNotFound(Country ccc, boolean mapFileIsInDefaultDirectory);

              /*
                  ProgressDialog
     */

    void onDisplaySearchingMap();

    void onDisplayDownloading();

    void onDisplayDownloadFailed();

    void onDisplayDataLoadFailed();

    void onDisplayInsufficientSpace();

    /**
     * Unlike the other dialog methods this one returns the dialog, which LoadDataTask keeps so it
     * can set the maximum, progress and ETA message itself.
     */
    ProgressDialog onCreateDataLoading();

    void onDisplayCheckingFiles();

    void onDisplayLoadingAd();

    void onHideProgressDialog();

    /**
     * LoadDataTask finishes with this method, while CheckMapTask, InitializeDataTask, LoadAdTask
     * and SearchMapTask finish with onHideProgressDialog.
     */
    void onDismissProgressDialog();

    void onCheckUpdatesModule(CountryConfig countryConfig);

    /*
      Map Download
     */

    /**
     * Opens the user interface to select a storage for the map to download
     */
    void onPickStorageToDownloadMap(Storage[] storages);

    /**
     * Opens the user interface to pick the country, for which the map
     * shall be downloaded
     *
     * @param countries      Array of countries to choose from
     * @param nextCountryPos The position within the countries array,
     *                       which shall be the default selected country
     */
    void onPickCountry(Country[] countries, int nextCountryPos);

    /*
        Search Map
     */

    /**
     * Errors that occured on searching an existing map
     */
    void noFreeSpaceInStorage(Storage storage);

    /*
        Map Update
     */

    void onUpdatesAvailable(CountryConfig ccc);

    void onConfirmMapOverwrite(Storage storage);

    /**
     * Counterpart to onConfirmMapOverwrite for the case where the map already present in the given
     * storage is read-only.
     */
    void onReadOnlyMapAlreadyExists(Storage storage);

    void onAllFilesReady();

    void canNotWriteMapInStorage(Storage storage);
  }

  interface Presenter {
    /**
     * Enables view to display Ad
     */
    void onDisplayAd();

    /**
     * Enables the view to display the basic settings UI elements
     * to control the map state
     */
    void onCheckData();

    /**
     * Enables the view to display the correct status of the map
     * data to the user.
     * @param ccc CountryConfig & Country
     */
    void onCheckData(CountryConfig ccc);

    /*
        Data Check
     */

    void checkAll();

    void onChangeStorage(Storage storage);

    void onChangeCountry(Country country);

    void onSearchMap();

    /*
        Map Update
     */

    void onCheckDownloadFinished(DownloadManager.Query query);

    /*
        Map Download
     */

    void onDownloadMap();

              /*
                  Map Search
               */

    void onCheckStorage(Storage storage);

    void onPickStorageForMap();

    void onPickCountry();
  }
}
