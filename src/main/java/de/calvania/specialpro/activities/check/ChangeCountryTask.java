/*
 * Switches the selected country off the UI thread and then reports back: doInBackground hands the
 * country to CountryConfig.changeCountry, and onPostExecute logs the change and passes the same
 * country to the listener. The country is fixed at construction, so each change of country needs a
 * new task.
 */
package de.calvania.specialpro.activities.check;

import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.utils.Logger;

final class ChangeCountryTask implements AsynchronousTask.UICallBack {
    private final Logger log;
    private final ChangeCountryListener listener;
    private final Country country;

    ChangeCountryTask(ChangeCountryListener listener, Country country) {
        log = Logger.getLogger(getClass());
        this.listener = listener;
        this.country = country;
    }

    @Override
    public void onPostExecute() {
        log.info("Country changed to %s", country.getCountryName());
        listener.onCountryChanged(country);
    }

    @Override
    public void doInBackground() {
        CountryConfig.changeCountry(country);
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate() {
    }

    interface ChangeCountryListener {
        void onCountryChanged(Country country);
    }
}
