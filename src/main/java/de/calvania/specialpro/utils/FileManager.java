/*
 * Deletes the stored .dat file of every Country once, gated by a Settings flag, so these files are
 * fetched again after the database's object data has changed.
 */
package de.calvania.specialpro.utils;

import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.preferences.Settings;

import java.io.File;

public final class FileManager {

    private static final Logger log = Logger.getLogger(FileManager.class);

    private FileManager() {}

    /**
     * Runs when the object data in the database is created or replaced: country data files
     * (.dat) kept from before no longer match it, so they are deleted once (Settings flag
     * "invalidateWrongDat") and downloaded or copied again by the data check.
     */
    public static void invalidateWrongData() {
        Settings settings = Settings.getInstance();
        // Returns at once after the first full run, since the flag is set at its end.
        if (!settings.isFileDeletionNeverPerformed()) {
            return;
        }
        for (Country country : Country.values()) {
            File dat = FileBuilder.getFile(country.getDatFileName());
            if (dat.exists()) {
                // The delete result is only logged; a file that could not be deleted does not stop
                // the loop.
                log.info("invalidateWrongData: deleting %s [%s]", dat, dat.delete());
            }
        }
        // Set after the loop even when a delete failed, so no retry follows.
        settings.setFileDeletionPerformed();
    }
}
