/*
 * Lists the country map packages the app knows and derives each one's .map and .dat file names and
 * download URLs from its English name. resolve maps free-form strings back to a constant. A static
 * block fills the lookup table once, from each constant's code, lower-case name and both file
 * names.
 */
package de.calvania.specialpro.files;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Model class with information about all known country map files
 */
public enum Country {
    /**
     * A new constant gets its file names and URLs derived automatically. Its name must be unique:
     * GERMANY, for example, becomes "germany.map" and "germany.dat", and clashing keys would
     * overwrite each other in CODE_INDEX.
     */
    GERMANY("de", "Germany", R.string.germany, R.drawable.flag_germany, R.drawable.flag_germany_autoroute),

    NETHERLANDS("nl", "Netherlands", R.string.netherlands, R.drawable.flag_netherlands, R.drawable.flag_netherlands_autoroute),

    FRANCE("fr", "France", R.string.france, R.drawable.flag_france, R.drawable.flag_france_autoroute),

    POLAND("pl", "Poland", R.string.poland, R.drawable.flag_poland, R.drawable.flag_poland_autoroute),

    SPAIN("es", "Spain", R.string.spain, R.drawable.flag_spain, R.drawable.flag_spain_autoroute),

    BELGIUM("be", "Belgium", R.string.belgium, R.drawable.flag_belgica, R.drawable.flag_belgica_autoroute)

    ;


    // Constants.
    private static final String WEB_FILES_URL = "http://www.mapfiles.example/promaps/v2/";
    private static final String WEB_FILES_DEBUG_URL = "http://www.mapfiles.example/promaps/debug/";

    /**
     * Base URL of the map files.
     */
    public static final String WEB_URL = "http://www.mapfiles.example/promaps/";

    public static final String JSON_URL = WEB_URL + "pro-files2.json";

    public static final String ROUTES_FILE_NAME = "routes.db";
    public static final String ROUTES_URL = WEB_FILES_URL + ROUTES_FILE_NAME;
    private static final String WEB_FILES_SUBSCRIBERS_URL = "http://www.mapfiles.example/promaps/full/";
    public static final String ROUTES_SUBSCRIBERS_URL = WEB_FILES_SUBSCRIBERS_URL + ROUTES_FILE_NAME;

    /**
     * All keys are lower case except the country code, which is stored as written. resolve
     * lowercases its input, so a code that is not given in lower case can never be found.
     */
    private static final Map<String, Country> CODE_INDEX = new HashMap<>();

    static {
        for (Country it : values()) {
            CODE_INDEX.put(it.countryCode, it);
            CODE_INDEX.put(it.countryName.toLowerCase(), it);
            CODE_INDEX.put(it.datFileName.toLowerCase(), it);
            CODE_INDEX.put(it.mapFileName.toLowerCase(), it);
        }
    }

    private final String countryCode;
    private final String countryName;
    private final int nameResource;
    private final String mapFileName;
    private final String datFileName;
    private final String mapFileUrl;
    private final String datFileUrl;
    private final String datFileSubscribersUrl;
    private final int flagResId;
    private final int autorouteFlagResId;

    /**
     * The URL bases read here must stay compile-time constants, because an enum constructor may
     * not read non-constant static fields, which are set up only after the constants are built.
     */
    Country(String countryCode, String countryName, int nameResource, int resId, int autorouteFlagResId) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.nameResource = nameResource;
        this.flagResId = resId;
        this.autorouteFlagResId = autorouteFlagResId;
        final String lowercaseSensitiveCountryName = countryName.toLowerCase();
        this.mapFileName = lowercaseSensitiveCountryName + ".map";
        this.datFileName = lowercaseSensitiveCountryName + ".dat";
        // The .map file sits directly under WEB_URL, while the .dat file has separate bases for
        // regular and subscriber downloads; SPAIN, for example, gives "spain.map" and "spain.dat".
        this.mapFileUrl = WEB_URL + mapFileName;
        this.datFileUrl = WEB_FILES_URL + datFileName;
        this.datFileSubscribersUrl = WEB_FILES_SUBSCRIBERS_URL + datFileName;
    }

    /**
     * Accepts a code, a name or either file name in any case: "DE", "Germany" and "germany.map"
     * all give GERMANY, while unknown strings and null give null.
     */
    public static Country resolve(String it) {
        if (it == null) {
            return null;
        }
        return CODE_INDEX.get(it.toLowerCase());
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getNameResource() {
        return nameResource;
    }

    public String getMapFileName() {
        return mapFileName;
    }

    public String getDatFileName() {
        return datFileName;
    }

    public String getMapFileUrl() {
        return mapFileUrl;
    }

    public String getDatFileUrl() {
        return datFileUrl;
    }

    public String getDatFileSubscribersUrl() {
        return datFileSubscribersUrl;
    }

    /**
     * @return DrawableResourceId of flag
     */
    public int getFlagResource() {
        return this.flagResId;
    }

    public int getAutorouteFlagResource() {
        return autorouteFlagResId;
    }

    @Override
    public String toString() {
        // Returns the localized name, so it needs the Application instance to exist;
        // getCountryName gives the fixed English name.
        return Application.getInstance().getString(getNameResource());
    }

}
