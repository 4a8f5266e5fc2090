/*
 * Callback for download results and internet checks, tagged with the request code.
 */
package de.calvania.specialpro.utils;

public interface AsyncResponse {

    void filesDownloaded(Boolean result, int requestCode);

    void internetStatus(Boolean hasInternet, int requestCode);

}
