/*
 * After a storage has been chosen for the map, checks in the background whether the selected
 * country's map file already exists there and can be written, then decides on the UI thread what
 * happens next. The two flags are written only by doInBackground and read only by onPostExecute.
 * onPostExecute also hides the progress dialog before it acts, closing the checking display that
 * onPreExecute shows.
 */
package de.calvania.specialpro.activities.check;

import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.utils.Logger;

final class ChangeStorageTask implements AsynchronousTask.UICallBack {
    private final Logger log;
    private final Contract.View view;
    private final ChangeStorageListener listener;
    private final Storage storage;
    private boolean exists;
    private boolean canWrite;

    ChangeStorageTask(Contract.View view, ChangeStorageListener listener, Storage storage) {
        log = Logger.getLogger(getClass());
        this.view = view;
        this.listener = listener;
        this.storage = storage;
    }

    @Override
    public void onPreExecute() {
        view.onDisplayCheckingFiles();
    }

    @Override
    public void onPostExecute() {
        view.onHideProgressDialog();
        // A missing file starts a download whatever its write permission. An existing read-only
        // file gets a warning, and an existing writable file asks before being overwritten.
        if (!exists)
            listener.onDownloadMap();
        else if (!canWrite)
            view.onReadOnlyMapAlreadyExists(storage);
        else
            view.onConfirmMapOverwrite(storage);
    }

    @Override
    public void doInBackground() {
        CountryConfig countryConfig = CountryConfig.loadSelectedCountry();
        canWrite = Storage.hasWritePermission(countryConfig.getMapFile());
        exists = countryConfig.getMapFile().exists();
    }

    @Override
    public void onProgressUpdate() {
    }

    interface ChangeStorageListener {
        void onDownloadMap();

        void onMapFound(Country country, boolean valid, boolean canDownload);
    }
}
