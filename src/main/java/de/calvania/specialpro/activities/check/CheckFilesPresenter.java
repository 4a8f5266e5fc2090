/*
 * Drives the start-up file check by chaining asynchronous tasks through their listener callbacks.
 * checkAll runs the ad task first; later calls run the downloads check, which either shows the
 * downloading state or starts the map check. A usable map leads to onCheckData, whose
 * InitializeDataTask hands a config to the view. onCheckData(config) then runs CheckDataTask,
 * which downloads, loads or accepts the data. Finished system downloads arrive through
 * onCheckDownloadFinished: successful ones are post-processed before checkAll runs again, and
 * failures are kept for onRetryDownloads.
 */
package de.calvania.specialpro.activities.check;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.files.FileSeeker;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

final class CheckFilesPresenter implements Contract.Presenter,
        CheckMapTask.CheckMapListener, LoadAdTask.LoadAdListener,
        CheckDataTask.CheckDataListener, ChangeCountryTask.ChangeCountryListener,
        CheckDownloadsTask.CheckDownloadsListener, LoadDataTask.LoadDataListener,
        ChangeStorageTask.ChangeStorageListener {
    private final Logger log = Logger.getLogger(getClass());
    /**
     * Processes successful downloads one at a time on its own task and restarts the whole check
     * when its queue is drained.
     */
    private final PostDownloadChecker postDownloadChecker = new PostDownloadChecker();
    /**
     * Names of files (a dat file, a map file or routes.db) whose download could not be started or
     * failed. It is guarded by its own monitor and emptied by onRetryDownloads.
     */
    private final Set<String> failedDownloads = new HashSet<>();
    private final Contract.View view;
    /**
     * Volatile because the InitializeDataTask listener replaces it while getCountryConfig reads
     * it.
     */
    private volatile CountryConfig countryConfig;
    /**
     * Kept next to its reusable task so that a new config can be set before each run.
     */
    private CheckDataTask checkDataTaskPerformer;
    private AsynchronousTask checkDataTask;
    private AsynchronousTask loadDataTask;
    private AsynchronousTask checkDownloadsTask;
    private AsynchronousTask searchMapTask;
    private AsynchronousTask checkMapTask;
    private AsynchronousTask loadAdTask;
    private AsynchronousTask initializeDataTask;
    private AsynchronousTask changeCountryTask;
    private AsynchronousTask changeStorageTask;
    private Ad ad;

    CheckFilesPresenter(Contract.View view) {
        this.view = view;
    }

    /**
     * Reloads the config when there is none yet or the selected country no longer matches, and
     * carries over full updates. For example, switching from a country with full updates enabled
     * gives the new country's config full updates too.
     */
    synchronized CountryConfig getCountryConfig() {
        if (countryConfig == null || countryConfig.getCountry() != Settings.getInstance().getCountrySelected()) {
            final CountryConfig config = CountryConfig.loadSelectedCountry();
            if (countryConfig != null && countryConfig.isFullUpdatesEnabled()) {
                config.enableFullUpdates();
            }
            countryConfig = config;
        }
        return countryConfig;
    }

    @Override
    public void onDownloadData(final Country country) {
        final File destination = FileBuilder.getFile(country.getDatFileName());
        // Full updates use the subscribers URL instead of the regular data URL. A download that
        // cannot start is remembered by its dat file name for a retry.
        boolean downloading = CountryDownloader.newDownload(getCountryConfig().isFullUpdatesEnabled() ?
                country.getDatFileSubscribersUrl() : country.getDatFileUrl(), destination);
        if (downloading)
            view.onDisplayDownloading();
        else {
            synchronized (failedDownloads) {
                failedDownloads.add(country.getDatFileName());
            }
            view.onDisplayDownloadFailed();
        }
    }

    @Override
    public void onDownloadRoutesDB() {
        // Makes the same full-updates choice as for data files, and the routes database is always
        // saved as routes.db.
        boolean downloading = CountryDownloader.newDownload(getCountryConfig().isFullUpdatesEnabled() ?
                "http://www.chartfiles.example/promaps/full/routes.db"
                : "http://www.chartfiles.example/promaps/v2/routes.db", FileBuilder.getFile("routes.db"));
        if (downloading)
            view.onDisplayDownloading();
        else {
            synchronized (failedDownloads) {
                failedDownloads.add("routes.db");
            }
            view.onDisplayDownloadFailed();
        }
    }

    @Override
    public void onLoadData(CountryConfig countryConfig) {
        // The single LoadDataTask is created on first use and restarted for later loads.
        if (loadDataTask == null)
            loadDataTask = new AsynchronousTask(new LoadDataTask(view, this));

        loadDataTask.start();
    }

    @Override
    public void onDataAlreadyLoaded(CountryConfig countryConfig) {
        // When the config reports downloads, the user picks what to update; otherwise all files
        // are ready.
        if (countryConfig.hasDownloads()) {
            log.info("Display updates view: Pick what to update.");
            view.onUpdatesAvailable(countryConfig);
        } else {
            view.onAllFilesReady();
        }
    }

    @Override
    public void onRetryDownloads() {
        final Set<String> downloads;
        // The set is copied and cleared under the lock before retrying, so downloads that fail
        // again during the retry go into the fresh set rather than the one being iterated.
        synchronized (failedDownloads) {
            downloads = new HashSet<>(failedDownloads);
            failedDownloads.clear();
        }

        for (String download : downloads) {
            // The kind of file is told by its suffix, ignoring case. A .map name retries the map
            // and a .db name the routes database; any other name is resolved to a country and
            // retried as its data file.
            if (download.toLowerCase().endsWith(".map")) {
                onDownloadMap();
            } else if (download.toLowerCase().endsWith(".db")) {
                onDownloadRoutesDB();
            } else {
                final Country country = Country.resolve(download);
                if (country != null)
                    onDownloadData(country);
                else
                    log.error("Unable to resolve country for " + download);
            }
        }
    }

    @Override
    public void onLoadDataProgressUpdated() {
        // Progress from LoadDataTask is forwarded through its task object; before the first load
        // there is nothing to update.
        if (loadDataTask != null)
            loadDataTask.publishProgress();
    }

    @Override
    public void onDataLoaded(boolean ok) {
        // A successful load restarts the full check from the ad task or the downloads check.
        if (ok)
            checkAll();
        else
            view.onDisplayDataLoadFailed();
    }

    @Override
    public void onFilesDownloading(boolean areFilesBeingDownloaded) {
        log.info("Files downloading [%s]", areFilesBeingDownloaded);

        if (areFilesBeingDownloaded)
            view.onDisplayDownloading();
        else {
            // The map check runs only when none of the app's files is still downloading; otherwise
            // only the downloading state is shown.
            if (checkMapTask == null)
                checkMapTask = new AsynchronousTask(new CheckMapTask(view, this));
            checkMapTask.start();
        }
    }

    @Override
    public void onCountryChanged(Country country) {
        // ChangeCountryTask holds one fixed country, and onChangeCountry only creates a task when
        // this field is null. Clearing it lets the next change use the newly chosen country
        // instead of re-running the old one.
        changeCountryTask = null;
        onSearchMap();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The ad is only stored here; it is shown later, when onDisplayAd is called.
        this.ad = ad;
        checkAll();
    }

    @Override
    public void onMapNotFound(Country country, boolean canDownload) {
        view.onDisplayMapNotFound(country, canDownload);
    }

    @Override
    public void onMapFound(Country country, boolean exists, boolean readOnly) {
        // The readOnly flag takes precedence over exists, and only a map that exists and is not
        // read-only goes on to the data check.
        if (readOnly)
            view.onDisplayMapDeletable(country, exists);
        else if (!exists) {
            log.info("Display map corrupt view. Continue anyway?");
            view.onDisplayMapCorrupt(country);
        } else
            onCheckData();
    }

    @Override
    public void onDisplayAd() {
        // A missing ad, or one without a URL, is silently skipped.
        if (ad != null && ad.getUrl() != null && !ad.getUrl().isEmpty()) {
            log.info("Displaying loaded ad...");
            view.onDisplayAd(ad);
        }
    }

    @Override
    public void onCheckDownloadFinished(DownloadManager.Query query) {
        DownloadManager downloadManager = (DownloadManager) Application.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            log.error("Unable to load DownloadManager");
            checkAll();
            return;
        }

        final Cursor cursor = downloadManager.query(query);

        if (cursor != null) {
            // Only the first row of the query is examined.
            if (cursor.moveToFirst()) {

                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                Map<String, String> countries = CountryDownloader.countryUrls();

                if (countries.containsKey(uri)) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    log.info("Download status %d: %s", status, uri);

                    // A successful download is handed to PostDownloadChecker and the method
                    // returns early, because that checker calls checkAll itself after processing
                    // the file.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        final String downloadedFile = countries.get(uri);
                        postDownloadChecker.addCompletedDownload(downloadedFile);
                        cursor.close();
                        return;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        try {
                            int reasonCursor = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = cursor.getInt(reasonCursor);
                            log.error("Download failed. Reason: %d", reason, uri);
                            // Insufficient space and file errors show their own messages and are
                            // not kept for retry. Any other reason is recorded so that
                            // onRetryDownloads can start the download again.
                            if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                                view.onDisplayInsufficientSpace();
                            } else if (reason == DownloadManager.ERROR_FILE_ERROR) {
                                view.onDisplayCanNotWriteError();
                            } else {
                                synchronized (failedDownloads) {
                                    failedDownloads.add(countries.get(uri));
                                }
                                view.onDisplayDownloadFailed();
                            }
                            cursor.close();
                            return;
                        } catch (Exception e) {
                            // If reading the reason fails, the method falls through to close the
                            // cursor and run checkAll.
                            e.printStackTrace();
                        }
                    }
                } else {
                    log.info("The finished download %s does not belongs to Seachart", uri);
                }
            }

            cursor.close();
        }
        // Reached for foreign URIs, for statuses other than success or failure, and for an empty
        // or null cursor; all of these simply re-run the check.
        checkAll();
    }

    @Override
    public void checkAll() {
        // The ad task runs first: it is started while it does not exist or still reports running.
        // Only once it exists and is idle does checkAll start the downloads check.
        if (loadAdTask == null || loadAdTask.isRunning()) {
            if (loadAdTask == null)
                loadAdTask = new AsynchronousTask(new LoadAdTask(view, this));
            loadAdTask.start();
        } else {
            if (checkDownloadsTask == null)
                checkDownloadsTask = new AsynchronousTask(new CheckDownloadsTask(this));
            checkDownloadsTask.start();
        }
    }

    @Override
    public void onSearchMap() {
        if (searchMapTask == null)
            searchMapTask = new AsynchronousTask(new SearchMapTask(view));

        searchMapTask.start();
    }

    @Override
    public void onDownloadMap() {
        final CountryConfig countryConfig = getCountryConfig();
        log.info("Preparing map download. Resetting map directory...");
        // The map directory is reset and the config saved before the writability check, so the map
        // file checked below is the one under the reset directory.
        countryConfig.resetMapDirectory();
        CountryConfig.saveConfig(countryConfig);

        // An existing map that cannot be overwritten stops the download and reports the root
        // storage to the view.
        if (countryConfig.getMapFile().exists() &&
                !Storage.hasWritePermission(countryConfig.getMapFile())) {
            view.onReadOnlyMapAlreadyExists(new Storage(Application.getInstance(), FileBuilder.getRoot()));
            return;
        }

        boolean downloading = CountryDownloader.newDownload(countryConfig.getCountry().getMapFileUrl(),
                countryConfig.getMapFile());

        if (downloading) {
            Settings settings = Settings.getInstance();
            // Once a map download has started, the write warning for that map file is reset and
            // saved.
            settings.resetWriteWarning(countryConfig.getMapFile());
            settings.save();
            view.onDisplayDownloading();
        } else {
            synchronized (failedDownloads) {
                failedDownloads.add(countryConfig.getCountry().getMapFileName());
            }
            view.onDisplayDownloadFailed();
        }
    }

    @Override
    public void onPickStorageForMap() {
        File[] storageFiles = FileSeeker.findStorage();
        log.info("Storages found: %d", storageFiles.length);
        Storage[] storages = new Storage[storageFiles.length];
        Application application = Application.getInstance();
        for (int i = 0; i < storageFiles.length; i++) {
            storages[i] = new Storage(application, storageFiles[i]);
            log.info("Storage %d: %s", i, storages[i]);
        }
        // With several storages the user picks one; otherwise the first storage goes straight to
        // the storage check.
        if (storages.length > 1) {
            log.info("Select which storage to use!");
            view.onPickStorageToDownloadMap(storages);
        } else {
            log.info("Only 1 storage found. %s Auto-selected", storages[0].simpleName());
            onCheckStorage(storages[0]);
        }
    }

    @Override
    public void onPickCountry() {
        final Country[] countries = Country.values();
        log.info("Countries found: %d", countries.length);
        final Country currentCountry = Settings.getInstance().getCountrySelected();
        log.info("Current selection is: %s", currentCountry.getCountryName());
        // Looks up the index of the current selection; for example, the second country in values()
        // gives index 1. If no entry matches, no picker is shown.
        for (int i = 0; i < countries.length; i++) {
            if (currentCountry == countries[i]) {
                log.info("Selection at index: %d. Display selection view", i);
                view.onPickCountry(countries, i);
                break;
            }
        }
    }

    @Override
    public void onChangeCountry(Country country) {
        log.info("Changing country to %s...", country.getCountryName());
        if (changeCountryTask == null) {
            changeCountryTask = new AsynchronousTask(new ChangeCountryTask(this, country));
        }
        changeCountryTask.start();
    }

    @Override
    public void onCheckStorage(Storage storage) {
        log.info("Checking Storage %s...", storage);
        // Write permission is tested before space, and a storage needs at least 1,700,000,000 free
        // bytes. A storage with 1,500,000,000 bytes free shows the no-space message.
        if (!storage.hasWritePermission()) {
            log.warn("Unable to write into storage %s!", storage);
            view.canNotWriteMapInStorage(storage);
        } else if (storage.availableBytes < 1700000000L) {
            log.warn("Low free space in storage %s!", storage);
            view.noFreeSpaceInStorage(storage);
        } else {
            onChangeStorage(storage);
        }
    }

    @Override
    public void onChangeStorage(Storage storage) {
        CountryCheck countryCheck = CountryCheck.getInstance();
        // The chosen storage is saved as the default before the check runs, even when a check is
        // already running.
        countryCheck.setDefaultStorage(storage.file);
        countryCheck.saveDirectories();
        log.info("Storage selected: %s", storage);
        // A new ChangeStorageTask starts only when none is running, so repeated picks during a
        // check do not queue extra checks.
        if (changeStorageTask == null || !changeStorageTask.isRunning()) {
            changeStorageTask = new AsynchronousTask(new ChangeStorageTask(view, this, storage));
            changeStorageTask.start();
        }
    }

    @Override
    public void onCheckData() {
        // The InitializeDataTask is created once. Its listener stores the resulting config and
        // asks the view to run the updates module.
        if (initializeDataTask == null) {
            initializeDataTask = new AsynchronousTask(new InitializeDataTask(view, new InitializeDataTask.InitializeDataListener() {
                @Override
                public void onDataReady(CountryConfig countryConfig) {
                    CheckFilesPresenter.this.countryConfig = countryConfig;
                    view.onCheckUpdatesModule(countryConfig);
                }
            }));
        }
        initializeDataTask.start();
    }

    @Override
    public void onCheckData(CountryConfig countryConfig) {
        // The CheckDataTask is created once and reused. Its config is replaced before every start
        // because the task reads it in doInBackground.
        if (checkDataTask == null) {
            checkDataTaskPerformer = new CheckDataTask(view, this);
            checkDataTask = new AsynchronousTask(checkDataTaskPerformer);
        }
        checkDataTaskPerformer.setCountryConfig(countryConfig);
        checkDataTask.start();
    }

    /**
     * Post-processes completed downloads in order on one background task and then restarts the
     * check. The queue is shared between the thread that adds downloads and the background loop.
     */
    private class PostDownloadChecker implements AsynchronousTask.UICallBack {
        private final AsynchronousTask task = new AsynchronousTask(this);
        private final LinkedList<String> queue = new LinkedList<>();

        private void addCompletedDownload(String completedDownload) {
            log.info("Download completed: %s", completedDownload);
            // Adding and starting under the queue lock pairs with the lock in onPostExecute. A
            // download added while the task is finishing is therefore either drained by it or
            // restarts it.
            synchronized (queue) {
                queue.addLast(completedDownload);
                task.start();
            }
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute() {
            // A download that completed after the last look at the queue could not start the
            // task then: it is processed before the files are checked.
            synchronized (queue) {
                if (!queue.isEmpty() && task.start()) return;
            }
            checkAll();
        }

        @Override
        public void doInBackground() {
            while (true) {
                String completedDownload;
                // Each name is taken under the lock but processed outside it, so new downloads can
                // be queued during slow deletions.
                synchronized (queue) {
                    if (queue.isEmpty())
                        break;

                    completedDownload = queue.removeFirst();
                }

                log.info("Processing completed download: %s", completedDownload);
                // A finished .dat file replaces the country's data, so its old objects are
                // deleted; any other file only has its stored version updated.
                if (completedDownload.toLowerCase().endsWith(".dat")) {
                    final Country country = Country.resolve(completedDownload);
                    if (country != null) {
                        log.info("Deleting old objects for %s", country.getCountryName());
                        VTMLocalDataSource.getInstance().deleteObjects(country.getCountryCode());
                        log.info("Deleting old objects completed for %s", country.getCountryName());
                    } else
                        log.error("Unable to resolve country for dat file " + completedDownload);
                } else {
                    CountryCheck.getInstance().updateVersion(completedDownload);
                }
            }
        }

        @Override
        public void onProgressUpdate() {

        }
    }
}
