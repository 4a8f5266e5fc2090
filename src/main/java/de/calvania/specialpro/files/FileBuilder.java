package de.calvania.specialpro.files;

import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.util.List;

/**
 * Utility Methods to build paths to files and directories
 */
public final class FileBuilder {

    /**
     * Resolves against a "CalvaniaPro" folder on external storage. The folder is created on
     * demand; if mkdirs fails, this is only logged and the File is still returned.
     */
    public static File getInternalFile(String fileName){
        final File external = FileSeeker.getInstance().findExternalStorage();
        File directory = new File(external, "CalvaniaPro");
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            if (!created){
                log.error("Unable to create %s", directory);
            }
        }
        return new File(directory, fileName);
    }

    /**
     * Returns a new File object.
     * The file does not need to exist.
     * @throws NullPointerException Argument was null.
     */
    public static File getFile(final String fileName) {

        // Resolved against whatever directory CountryCheck reports at call time.
        return new File(CountryCheck.getInstance().directory(), fileName);
    }

    public static File getRoot(){
        return CountryCheck.getInstance().directory();
    }

    public static List<File> getPromaps() {
        // Returns CountryCheck's own list field, not a copy.
        return CountryCheck.getInstance().promapsDirectory;
    }

    // Logger
    private static Logger log = Logger.getLogger(FileBuilder.class);
}
