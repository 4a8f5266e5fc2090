/*
 * Callbacks that drive the registration screen through the download, error and completion states.
 */
package de.calvania.specialpro.test;

public interface ICompanyRegisterView {

    void initializeDialogs();

    void onJsonDownloaded();

    void onConnectivityError();

    void onJsonParsingError();

    void configurationFinished();

}
