/*
 * Describes one data set by its URL, local file, country and state flags.
 */
package de.calvania.specialpro.files;

import java.io.File;

public interface DataStatus {
    String getUrl();
    File getPath();
    Country getCountry();
    boolean isInDatabase();
    boolean isFileUpToDate();
}
