/*
 * Holds the map, dat and routes file locations for one country, together with the downloads
 * requested for them. Static factories build it from Settings, placing the map from a saved path
 * or from CountryCheck's directories. Callers then set flags through the download methods and
 * checkOtherDatCountries, and read them back through the enabled accessors and hasDownloads.
 * findMapDirectory and resetMapDirectory change only the map location, and saveConfig persists the
 * country and map path.
 */
package de.calvania.specialpro.files;

import android.text.TextUtils;

import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public final class CountryConfig {

    private static final Logger log = Logger.getLogger(CountryConfig.class);

    final Country country;
    File datFile;
    File mapFile;
    File routesFile;
    /**
     * A LinkedHashSet keeps countries in the order they were added and ignores duplicates.
     */
    private Set<Country> downloadDatCountries = new LinkedHashSet<>();
    private boolean downloadMap = false;
    private boolean downloadRoutes = false;
    private boolean fullUpdates = false;
    private final CountryCheck countryCheck;

    private CountryConfig(Country country, File mapFile) {
        this.country = country;
        this.mapFile = mapFile;
        this.countryCheck = CountryCheck.getInstance();
        this.datFile = FileBuilder.getFile(country.getDatFileName());
        this.routesFile = FileBuilder.getFile("routes.db");
        log.info("Country %s loaded. map = %s, dat = %s", country.getCountryName(), this.mapFile, datFile);
    }

    /**
     * With no saved path, the GERMANY map goes in the main data directory and every other map goes
     * in the first promaps directory. Otherwise the map is placed beside the given file under this
     * country's map name. For a saved path like /x/promaps/a.map, the map becomes /x/promaps/<map
     * name>.
     */
    private static CountryConfig createConfig(Country country, String pathOfOtherCountryFile) {
        CountryCheck cc = CountryCheck.getInstance();
        if(TextUtils.isEmpty(pathOfOtherCountryFile)) {
            if(country == Country.GERMANY){
                return new CountryConfig(country, new File(cc.directory(), country.getMapFileName()));
            }
            else {
                return new CountryConfig(country, new File(cc.promapsDirectory.get(0), country.getMapFileName()));
            }
        }

        File otherCountryFile = new File(pathOfOtherCountryFile);
        File parentFile = otherCountryFile.getParentFile();
        return new CountryConfig(country, new File(parentFile, country.getMapFileName()));
    }

    public static CountryConfig loadSelectedCountry() {
        Settings settings = Settings.getInstance();
        Country countrySelected = settings.getCountrySelected();
        // Falls back to GERMANY when no country is selected, and reuses the last saved map path.
        Country selectedCountry = countrySelected == null ? Country.GERMANY : countrySelected;
        String filePath = settings.getMapPath();
        return createConfig(selectedCountry, filePath);
    }

    public static CountryConfig loadCountry(Country country) {
        Settings settings = Settings.getInstance();
        return createConfig(country, settings.getCountryMapDir(country.getCountryCode()));
    }

    public static void changeCountry(Country country) {
        log.info("Change country to %s", country.getCountryName());
        Settings settings = Settings.getInstance();
        settings.changeCountry(country.getCountryCode());
    }

    public static void saveConfig(CountryConfig config) {
        Settings settings = Settings.getInstance();
        settings.setCountryCodeSelected(config.country.getCountryCode());
        settings.setMapPath(config.mapFile.getAbsolutePath());
        settings.save();
    }

    /**
     *  Find map directory
     */
    public boolean findMapDirectory() {
        log.info("Searching map for %s", country.getCountryName());

        CountryCheck instance = CountryCheck.getInstance();
        File mapFile = null;
        if(country == Country.GERMANY) {
            // GERMANY is looked up in the data directories first. If it is not found there, and
            // for every other country, the promaps directories are rescanned, which also rewrites
            // the promaps setting, and then searched.
            mapFile = FileSeeker.seek(instance.directories, country.getMapFileName(), true);
        }
        if(mapFile == null) {
            instance.searchPromapsAgain();
            mapFile = FileSeeker.seek(instance.promapsDirectory, country.getMapFileName(), true);
        }
        if(mapFile != null) {
            String name = mapFile.getName();
            // A match still carrying ".tmp" is renamed by removing that suffix, so "x.map.tmp"
            // becomes "x.map". If the move fails, the .tmp path is kept.
            if(name.endsWith(".tmp") && mapFile.exists()) {
                int lastIndexOf = name.lastIndexOf(".tmp");
                File newerFile = new File(mapFile.getParentFile(), name.substring(0, lastIndexOf));
                try {
                    FileUtils.moveFile(mapFile, newerFile);
                    mapFile = newerFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error(e, "Unable to rename file %s into %s", mapFile, newerFile);
                }
            }
            // The found path is stored even if it does not exist, but true is returned only when
            // it does. When nothing is found, mapFile keeps its previous value.
            this.mapFile = mapFile;
            log.info("Map directory is %s (%s)", this.mapFile, mapFile.exists());
            if(mapFile.exists()) {
                return true;
            }
        }
        log.warn("Map not found. Path set to %s", this.mapFile);
        return false;
    }

    /**
     * Goes back to the same default locations that createConfig uses when no path is saved.
     */
    public void resetMapDirectory() {
        CountryCheck instance = CountryCheck.getInstance();
        if(country == Country.GERMANY) {
            this.mapFile = new File(instance.directory(), country.getMapFileName());
        }
        else {
            this.mapFile = new File(instance.promapsDirectory.get(0), country.getMapFileName());
        }
        log.info("Map directory is now %s", mapFile);
    }

    public Country getCountry() {
        return country;
    }

    public File getDatFile() {
        return datFile;
    }

    public File getMapFile() {
        return mapFile;
    }

    public File getRoutesFile() {
        return routesFile;
    }


    public void downloadMap() {
        this.downloadMap = true;
    }

    public void downloadDat() {
        this.downloadDatCountries.add(this.country);
    }

    public void downloadRoutes() {
        this.downloadRoutes = true;
    }

    public boolean downloadMapEnabled() {
        return downloadMap;
    }

    /**
     * Returns the live set, so changes made through it affect this config.
     */
    public Set<Country> downloadDatEnabled() {
        return downloadDatCountries;
    }

    public boolean downloadDatEnabled(Country country) {
        return downloadDatCountries.contains(country);
    }

    public boolean downloadRoutesEnabled() {
        return this.downloadRoutes;
    }

    /**
     * fullUpdates is not part of this check.
     */
    public boolean hasDownloads() {
        return this.downloadMap
                || !this.downloadDatCountries.isEmpty()
                || this.downloadRoutes;

    }


    /**
     * Adds every other country whose data is loaded locally, whose remote CRC differs from the
     * stored one, and whose file on disk does not already match the remote CRC. Each check may
     * fetch remote CRCs through CountryCheck.
     */
    public void checkOtherDatCountries() {
        for (Country country : Country.values()) {
            if(country != this.country) {
                boolean loaded = countryCheck.isDataLoaded(country)
                        && countryCheck.isUpdatable(country.getDatFileName())
                        && !countryCheck.isLatestVersionDownloaded(FileBuilder.getFile(country.getDatFileName()));
                if(loaded) {
                    this.downloadDatCountries.add(country);
                }
            }
        }
    }

    public void enableFullUpdates() {
        this.fullUpdates = true;
    }

    public boolean isFullUpdatesEnabled() {
        return fullUpdates;
    }

    @Override
    public String toString() {
        return String.format("CountryConfig{cc=%s, map=%s, dat=%s, db=%s}", country, mapFile, datFile, routesFile);
    }
}
