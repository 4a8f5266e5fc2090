/*
 * Inspects the selected country's map, data and routes files in the background and requests
 * updates there for obsolete files. onPostExecute then chooses on the UI thread whether the
 * listener downloads, loads or accepts the data. setCountryConfig must be called before each
 * start, because doInBackground reads the config at once. The check results are kept in fields
 * that only onPostExecute reads afterwards.
 */
package de.calvania.specialpro.activities.check;

import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.utils.Logger;

final class CheckDataTask implements AsynchronousTask.UICallBack {
    private final Logger log;
    private final Contract.View view;
    private final CheckDataListener listener;

    private CountryCheck countryCheck;
    private boolean mapValid;
    private boolean mapExists;
    private boolean rawExists;
    /**
     * Volatile because it is set on the calling thread and read by the background work.
     */
    private volatile CountryConfig countryConfig;
    private boolean datLoaded;
    private boolean datExists;

    CheckDataTask(Contract.View view, CheckDataListener listener) {
        log = Logger.getLogger(getClass());
        this.view = view;
        this.listener = listener;
    }

    void setCountryConfig(CountryConfig countryConfig) {
        this.countryConfig = countryConfig;
    }

    @Override
    public void onPreExecute() {
        view.onDisplayCheckingFiles();
    }

    @Override
    public void onPostExecute() {
        view.onHideProgressDialog();
        // Routes must exist for either the ready path or the load path, and otherwise the else
        // branch asks only for what is missing. For example, datExists true with rawExists false
        // downloads only the routes, while both false downloads both data and routes.
        if (datLoaded && rawExists) {
            log.info("Data already loaded. App can continue");
            listener.onDataAlreadyLoaded(countryConfig);
        } else if (datExists && rawExists) {
            log.info("Data not loaded. Starting data load...");
            listener.onLoadData(countryConfig);
        } else {
            if (!datLoaded && !datExists) {
                log.info("Data not found. Starting data download...");
                listener.onDownloadData(countryConfig.getCountry());
            }

            if (!rawExists) {
                log.info("Routes not found. Starting routes download...");
                listener.onDownloadRoutesDB();
            }
        }
    }

    @Override
    public void doInBackground() {
        countryCheck = CountryCheck.getInstance();
        log.info("Checking data for %s", countryConfig.getCountry().getCountryName());

        log.debug("%s Data in %s",
                countryConfig.getCountry().getCountryName(),
                countryConfig.getCountry().getDatFileUrl());

        log.debug("%s Route in %s",
                countryConfig.getCountry().getCountryName(),
                "http://www.chartfiles.example/promaps/v2/routes.db");

        mapValid = countryCheck.isMapValid(countryConfig);
        // Short-circuit: when the map is valid the downloaded check is skipped and the map counts
        // as present.
        mapExists = mapValid || countryCheck.isMapDownloaded(countryConfig);

        if (mapExists) {
            if (mapValid)
                log.info("Map in %s in valid", countryConfig.getMapFile());
            else
                log.warn("Map in %s in invalid", countryConfig.getMapFile());
        } else
            log.info("Map in %s not found", countryConfig.getMapFile());

        datLoaded = countryCheck.isDataLoaded(countryConfig.getCountry());
        // Loaded data counts as existing without looking for the downloaded file.
        datExists = datLoaded || countryCheck.isDataDownloaded(countryConfig);

        if (datExists) {
            if (datLoaded) {
                log.info("Data already loaded", countryConfig.getDatFile());
            } else
                log.warn("Data in %s not loaded yet", countryConfig.getDatFile());
        } else
            log.info("Data in %s not found", countryConfig.getDatFile());

        rawExists = countryCheck.isRoutesDownloaded(countryConfig);

        if (!rawExists)
            log.info("Routes are missing from %s", countryConfig.getRoutesFile());

        final Country country = countryConfig.getCountry();

        // Update checks run only for files found to exist, so a missing map never gets an update
        // request here.
        if (mapExists && countryCheck.isObsolete(country.getMapFileName())) {
            log.info("Map file is obsolete. File updates will be prompted");
            countryConfig.downloadMap();
        }

        if (datExists && countryCheck.isUpdatable(country.getDatFileName())) {
            log.info("Data file is obsolete. File updates will be prompted");
            // When the newest data file is already on disk, the country's old objects are deleted
            // and datLoaded is cleared. With routes present, onPostExecute then takes the load
            // path instead of the ready path; otherwise a data download is requested on the
            // config.
            if (countryCheck.isLatestVersionDownloaded(countryConfig.getDatFile())) {
                datLoaded = false;
                log.info("Deleting previous data for %s...", country.getCountryName());
                VTMLocalDataSource.getInstance().deleteObjects(country.getCountryCode());
            } else {
                countryConfig.downloadDat();
            }
        }

        // Routes are only checked for updates while the route module is active.
        if (AutoRouteModule.isActive() && rawExists && countryCheck.isObsolete("routes.db")) {
            log.info("Routes file is obsolete. File updates will be prompted");
            countryConfig.downloadRoutes();
        }

        countryConfig.checkOtherDatCountries();
    }

    @Override
    public void onProgressUpdate() {
    }

    interface CheckDataListener {
        void onDownloadData(Country country);

        void onDownloadRoutesDB();

        void onLoadData(CountryConfig countryConfig);

        void onDataAlreadyLoaded(CountryConfig countryConfig);

        void onRetryDownloads();
    }
}
