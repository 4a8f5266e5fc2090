package de.calvania.specialpro.models;

import de.calvania.specialpro.files.FileBuilder;

import java.io.File;

/**
 * One country map offered for download. Its file is looked up as the lower-cased country name plus
 * ".map"; for example, "Germany" gives "germany.map".
 */
public class MapFile {

    /**
     * The name of the country of which the maps are.
     */
    private String countryName;

    /**
     * If the map is downloaded.
     */
    private boolean isDownloaded;

    /**
     * A description about the maps.
     */
    private String description;

    /**
     * Whether this map is bought.
     */
    private boolean isBought;

    /**
     * The sorting weight of the map.
     */
    private int weight;

    /**
     * The package name of the map.
     */
    private String packageName;

    /**
     * The code of the country.
     */
    private String countryCode;

    public String getCountryName() {
        return countryName;
    }

    /**
     * Set the country name and investigate if the file is downloaded.
     */
    public void setCountryName(String countryName) {
        // Setting the name rechecks the file on disk, so isDownloaded follows this name until
        // setIsDownloaded overrides it. A null name throws here.
        this.countryName = countryName;
        isDownloaded = checkIfFileExists(getCountryName());
    }

    public boolean isBought() {
        return isBought;
    }

    public void setIsBought(boolean isBought) {
        this.isBought = isBought;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Returns null unless the map currently counts as downloaded.
     */
    public File getFilePath() {
        return isDownloaded ? FileBuilder.getFile(countryName.toLowerCase() + ".map") : null;
    }

    private boolean checkIfFileExists(String countryName) {
        return FileBuilder.getFile(countryName.toLowerCase() + ".map").exists();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Overrides the value found by setCountryName without checking the disk.
     */
    public void setIsDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }
}
