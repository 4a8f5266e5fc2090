/*
 * Serves the whole app one Configuration object whose fields are filled from, and written back to,
 * a private Android preferences file. getInstance builds the object on the first call, and the
 * private constructor runs load, so even the first caller sees stored values rather than Java
 * defaults. load and save pair each field with a fixed key string, which is sometimes different
 * from the field name. Any new setting must therefore be added to both methods with the same key
 * and a matching get/put type. The only value that is converted on the way in is the frequency,
 * which load accepts either as an int or as a numeric string.
 */
package de.calvania.specialpro.models;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.calvania.specialpro.application.Application;

import java.util.Locale;

/**
 * Process-wide settings held in memory and mirrored to the "Calvania" shared preferences.
 * Setters change only the in-memory value. Nothing reaches storage until save() is called, and
 * load() overwrites every field from storage.
 */
public class Configuration {
    /**
     * The single shared instance; it stays null until the first getInstance call creates it.
     */
    private static Configuration mConfig;

    private String mBoatName;
    private String mID;
    /**
     * Height, width and length load as -1 when no value was ever saved, unlike most other ints
     * here, which default to 0.
     */
    private int mHeight;
    private int mWidth;
    private int mLength;
    private int mFuel;
    private int mBoatDraft;
    private boolean mShowHarbours;
    private boolean mShowBridges;
    private boolean mShowLocks;
    private int mLanguage;
    private int mEnergySaver;
    private int mObjectRecognition;
    private boolean mOnlineMode;
    private String mDeviceID;
    private String mServerAddress;
    /**
     * Loads as -1 when no port has been saved.
     */
    private int mServerPort;
    /**
     * save always stores this as an int, but load also copes with a string under this key and
     * rewrites it as an int.
     */
    private int mFrequency;
    private String mDataOrigin;
    private boolean mAdvancedFormat;
    private boolean mServiceIsRunning;
    private boolean mDriveMode;
    private boolean mHeightAlert;
    private boolean mHeadMode;
    private boolean mSaveOnSdCard;
    private String email;
    /**
     * Defaults to 10 on load when never saved.
     */
    private int mDistanceToRecord;
    private boolean mSendEmail;
    private String skipperId;
    private String skipperName;
    private boolean elwisStatus;
    private int maxDriveDaily;
    private int standardSpeed;
    private boolean lockOperation;
    private boolean newsWithLimitations;
    private boolean arrangements;
    private int country;
    private String lastUpdateDate;
    private int days;
    //the language elwis uses for messages
    private int language;

    //boolean for tracker module to be enabled
    private boolean traccarModule;

    //boolean for water level module to be enabled
    private boolean waterLevel;

    //boolean for bridge height warning module to be enabled
    private boolean bridgeHeightWarning;


    //boolean for elwis module to be enabled
    private boolean elwisModule;

    //boolean for route module to be enabled
    private boolean routeModule;

    //boolean for poi module to be enabled
    private boolean poiModule;

    //boolean for use elwisMessages
    private boolean useElwisMessages;

    // boolean for autorouting to be possible/on
    private boolean autorouteModule;

    // boolean for Save Tour
    private boolean saveTour;

    // boolean for reverse finder
    private boolean reverseFinder;

    // boolean for day point distance
    private boolean dayPointKM;

    // boolean for alternate routes
    private boolean alternateRoutes;

    // color for alternate routes
    private int alternateRouteColor;

    /**
     * Loaded and saved as a plain string, and empty when never set.
     */
    private String countryFilesPath;

    /**
     * Persisted under the key nightModeState, not nightMode.
     */
    private boolean nightMode;

    private boolean isBridgesLayerEnabled;

    private boolean isDistanceMarksLayerEnabled;

    /**
     * Both layer range values default to 0 when never saved.
     */
    private int bridgesLayerRange;

    private int distanceMarksLayerRange;


    /**
     * Private, so getInstance is the only way to obtain an instance; the load call means a newly
     * built instance already reflects storage.
     */
    private Configuration() {
        load();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller reads and mutates the same fields.
     */
    public static Configuration getInstance() {
        if (mConfig == null) {
            mConfig = new Configuration();
        }
        return mConfig;
    }

    /**
     * Replaces every field with its stored value, or with the default given beside each key, and
     * discards any change made through setters since the last save.
     */
    public void load() {
        Log.d("Configuration", "load: ");
        // Reads the private (mode 0) preferences file Calvania, the same file save writes; the
        // Application instance must already exist.
        SharedPreferences prefs = Application.getInstance().getSharedPreferences("Calvania", 0);
        mBoatName = prefs.getString("boatName", "");
        mID = prefs.getString("id", "");
        mHeight = prefs.getInt("height", -1);
        mWidth = prefs.getInt("width", -1);
        mLength = prefs.getInt("length", -1);
        mFuel = prefs.getInt("fuel", 0);
        mBoatDraft = prefs.getInt("boatDraft", 0);

        // The three map toggles default to true, so when nothing is stored, harbours, bridges and
        // locks are shown.
        mShowHarbours = prefs.getBoolean("showHarbours", true);
        mShowBridges = prefs.getBoolean("showBridges", true);
        mShowLocks = prefs.getBoolean("showLocks", true);

        // The app language index; getLanguageLocale turns 0 to 4 into locales.
        mLanguage = prefs.getInt("language", 0);

        mEnergySaver = prefs.getInt("energySaver", 0);
        mObjectRecognition = prefs.getInt("objectRecognition", 0);

        mOnlineMode = prefs.getBoolean("onlineMode", false);
        mDeviceID = prefs.getString("deviceID", "");
        mServerAddress = prefs.getString("serverAddress", "");
        mServerPort = prefs.getInt("serverPort", -1);
        // getInt throws ClassCastException when the key holds a string, and that sends control
        // into the conversion below.
        try {
            mFrequency = prefs.getInt("frequency", 0);
        } catch (ClassCastException ex) {
            String frequency = prefs.getString("frequency", "");
            // The string entry is removed first. Even when the string is empty and nothing is
            // written back, the next load then finds no string, and getInt returns its default 0
            // without throwing.
            prefs.edit().remove("frequency").commit();
            try {
                // An empty string leaves mFrequency as it was: 0 on the first load, or the
                // previous value on a reload.
                if (!TextUtils.isEmpty(frequency)) {
                    // parseInt runs before putInt, so a bad string throws before anything is
                    // stored. Example: "15" is stored back as int 15 and mFrequency becomes 15.
                    prefs.edit().putInt("frequency", Integer.parseInt(frequency)).commit();
                    mFrequency = Integer.parseInt(frequency);
                }
            } catch (Exception ex2) {
                prefs.edit().putInt("frequency", 0).commit();
                mFrequency = 0;
            }
        }

        mDataOrigin = prefs.getString("dataOrigin", "");
        // The key is spelled advanceFormat and save uses the same spelling, so both must change
        // together.
        mAdvancedFormat = prefs.getBoolean("advanceFormat", false);

        mServiceIsRunning = prefs.getBoolean("serviceIsRunning", false);
        // Drive mode and height alert default to true, while head mode defaults to false.
        mDriveMode = prefs.getBoolean("driveMode", true);
        mHeightAlert = prefs.getBoolean("heightAlert", true);
        mHeadMode = prefs.getBoolean("headMode", false);

        mSaveOnSdCard = prefs.getBoolean("saveOnSdCard", false);
        mSendEmail = prefs.getBoolean("sendEmail", false);

        mDistanceToRecord = prefs.getInt("distanceToRecord", 10);
        elwisStatus = prefs.getBoolean("elwisStatus", false);
        lockOperation = prefs.getBoolean("lockOperation", false);
        newsWithLimitations = prefs.getBoolean("newsWithLimitations", false);
        arrangements = prefs.getBoolean("arrangements", false);
        country = prefs.getInt("country", 0);
        days = prefs.getInt("days", 0);
        // The ELWIS language index is stored under elwisLanguage, so it does not collide with the
        // key language, which holds mLanguage.
        language = prefs.getInt("elwisLanguage", 0);
        lastUpdateDate = prefs.getString("lastUpdateDate", "");

        email = prefs.getString("email", "");
        skipperId = prefs.getString("skipperId", "");
        skipperName = prefs.getString("skipperName", "");

        // Every module switch is off unless it was saved as on.
        elwisModule = prefs.getBoolean("elwisModule", false);
        routeModule = prefs.getBoolean("routeModule", false);
        traccarModule = prefs.getBoolean("traccarModule", false);
        poiModule = prefs.getBoolean("poiModule", false);
        autorouteModule = prefs.getBoolean("autorouteModule", false);
        useElwisMessages = prefs.getBoolean("useElwisMessages", false);
        waterLevel = prefs.getBoolean("waterLevel", false);
        bridgeHeightWarning = prefs.getBoolean("bridgeHeightWarning", false);
        saveTour = prefs.getBoolean("saveTour", false);
        reverseFinder = prefs.getBoolean("reverseFinder", false);
        dayPointKM = prefs.getBoolean("dayPointKM", false);

        alternateRoutes = prefs.getBoolean("alternateRoutes", false);
        maxDriveDaily = prefs.getInt("maxDriveDaily", 0);
        standardSpeed = prefs.getInt("standardSpeed", 0);

        // Default colour used when no route colour has been saved.
        alternateRouteColor = prefs.getInt("alternateRouteColor", 0xFFFF00FF);

        countryFilesPath = prefs.getString("countryFilesPath", "");

        // The key nightModeState feeds the field nightMode.
        nightMode = prefs.getBoolean("nightModeState", false);

        isBridgesLayerEnabled = prefs.getBoolean("isBridgesLayerEnabled", false);

        isDistanceMarksLayerEnabled = prefs.getBoolean("isDistanceMarksLayerEnabled", false);

        bridgesLayerRange = prefs.getInt("bridgesLayerRange", 0);

        distanceMarksLayerRange = prefs.getInt("distanceMarksLayerRange", 0);
    }

    /**
     * Writes every field under the same keys load reads, so a load straight after save gives back
     * the same values.
     */
    public void save() {
        Log.d("Configuration", "save: ");
        // Opens the same Calvania file as load and collects all puts in one editor, so they all
        // land together at the commit below.
        SharedPreferences.Editor editor = Application.getInstance().getSharedPreferences("Calvania", 0).edit();
        editor.putString("boatName", mBoatName);
        editor.putString("id", mID);
        editor.putInt("height", mHeight);
        editor.putInt("width", mWidth);
        editor.putInt("length", mLength);
        editor.putInt("fuel", mFuel);
        editor.putInt("boatDraft", mBoatDraft);
        editor.putBoolean("showHarbours", mShowHarbours);
        editor.putBoolean("showBridges", mShowBridges);
        editor.putBoolean("showLocks", mShowLocks);

        editor.putInt("language", mLanguage);
        editor.putInt("energySaver", mEnergySaver);
        editor.putInt("objectRecognition", mObjectRecognition);

        editor.putBoolean("onlineMode", mOnlineMode);
        editor.putString("deviceID", mDeviceID);
        editor.putString("serverAddress", mServerAddress);
        editor.putInt("serverPort", mServerPort);
        // Always written as an int, so any string left under this key is replaced on the next
        // save.
        editor.putInt("frequency", mFrequency);

        editor.putString("dataOrigin", mDataOrigin);
        editor.putBoolean("advanceFormat", mAdvancedFormat);

        editor.putBoolean("serviceIsRunning", mServiceIsRunning);
        editor.putBoolean("driveMode", mDriveMode);
        editor.putBoolean("heightAlert", mHeightAlert);
        editor.putBoolean("headMode", mHeadMode);

        editor.putBoolean("saveOnSdCard", mSaveOnSdCard);
        editor.putInt("distanceToRecord", mDistanceToRecord);
        editor.putBoolean("elwisStatus", elwisStatus);
        editor.putBoolean("lockOperation", lockOperation);
        editor.putBoolean("newsWithLimitations", newsWithLimitations);
        editor.putBoolean("arrangements", arrangements);
        editor.putInt("country", country);
        editor.putInt("days", days);
        editor.putInt("elwisLanguage", language);
        editor.putString("lastUpdateDate", lastUpdateDate);

        editor.putString("email", email);
        editor.putBoolean("sendEmail", mSendEmail);
        editor.putString("skipperId", skipperId);
        editor.putString("skipperName", skipperName);

        // add modules here
        editor.putBoolean("elwisModule", elwisModule);
        editor.putBoolean("routeModule", routeModule);
        editor.putBoolean("traccarModule", traccarModule);
        editor.putBoolean("poiModule", poiModule);
        editor.putBoolean("autorouteModule", autorouteModule);
        editor.putBoolean("useElwisMessages", useElwisMessages);
        editor.putBoolean("waterLevel", waterLevel);
        editor.putBoolean("bridgeHeightWarning", bridgeHeightWarning);
        editor.putBoolean("saveTour", saveTour);
        editor.putBoolean("reverseFinder", reverseFinder);
        editor.putBoolean("dayPointKM", dayPointKM);

        editor.putBoolean("alternateRoutes", alternateRoutes);
        editor.putInt("maxDriveDaily", maxDriveDaily);
        editor.putInt("standardSpeed", standardSpeed);

        editor.putInt("alternateRouteColor", alternateRouteColor);

        editor.putString("countryFilesPath", countryFilesPath);

        editor.putBoolean("nightModeState", nightMode);

        editor.putBoolean("isBridgesLayerEnabled", isBridgesLayerEnabled);

        editor.putBoolean("isDistanceMarksLayerEnabled", isDistanceMarksLayerEnabled);

        editor.putInt("bridgesLayerRange", bridgesLayerRange);

        editor.putInt("distanceMarksLayerRange", distanceMarksLayerRange);

        // commit writes synchronously on the calling thread before it returns; none of the puts
        // above reach storage until this call.
        editor.commit();


    }

    public boolean getElwisStatus() {
        return elwisStatus;
    }

    public void setElwisStatus(boolean status) {
        elwisStatus = status;
    }

    public int getAlternateRouteColor() {
        return alternateRouteColor;
    }

    public boolean getUseElwisMessages() {
        return useElwisMessages;
    }

    public boolean getWaterLevel() {
        return waterLevel;
    }

    public boolean getBridgeHeightWarning() {
        return bridgeHeightWarning;
    }

    public boolean getSaveTour() {
        return saveTour;
    }

    public boolean getReverseFinder() {return  reverseFinder; }

    public boolean getDayPointKM() {return dayPointKM; }

    public boolean getAlternateRoutes() {return alternateRoutes;}

    public int getMaxDriveDaily() {return maxDriveDaily;}

    public int getStandardSpeed() {return standardSpeed;}

    public void setAlternateRouteColor(int color) {
        alternateRouteColor = color;
    }

    public void setUseElwisMessages(boolean enabled) {
        useElwisMessages = enabled;
    }

    public void setWaterLevel(boolean enabled) {
        waterLevel = enabled;
    }

    public void setBridgeHeightWarning(boolean enabled) {
        bridgeHeightWarning = enabled;
    }

    public void setSaveTour(boolean enabled) { saveTour = enabled; }

    public void setReverseFinder(boolean enabled) { this.reverseFinder = enabled; }

    public void setDayPointKM(boolean enabled) { this.dayPointKM = enabled; }

    public void setAlternateRoutes(boolean enabled) { this.alternateRoutes = enabled; }

    public void setMaxDriveDaily(int maxDriveDaily)  { this.maxDriveDaily = maxDriveDaily; }

    public void setStandardSpeed(int standardSpeed) { this.standardSpeed = standardSpeed; }

    public boolean getSendEmail() {
        return mSendEmail;
    }

    public void setSendEmail(boolean enabled) {
        mSendEmail = enabled;
    }

    /**
     * Holds the raw string given to setLastUpdateDate; it is empty when never set.
     */
    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastUpdateDate(String date) {
        lastUpdateDate = date;
    }

    public void setLockOperation(boolean operation) {
        lockOperation = operation;
    }

    public boolean getLockOperation() {
        return lockOperation;
    }

    public void setNewsWithLimitations(boolean value) {
        newsWithLimitations = value;
    }

    public boolean getNewsWithLimitations() {
        return newsWithLimitations;
    }

    public void setArrangements(boolean value) {
        arrangements = value;
    }

    public boolean getArrangements() {
        return arrangements;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public int getCountry() {
        return country;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }

    public void setDistanceToRecord(int distanceToRecord) {
        mDistanceToRecord = distanceToRecord;
    }

    public int getDistanceToRecord() {
        return mDistanceToRecord;
    }

    public void setSaveOnSdCard(boolean checked) {
        mSaveOnSdCard = checked;
    }

    public boolean getSaveOnSdCard() {
        return mSaveOnSdCard;
    }

    public void setHeadMode(boolean mode) {
        mHeadMode = mode;
    }

    public boolean getHeadMode() {
        return mHeadMode;
    }

    public boolean getHeightAlert() {
        return mHeightAlert;
    }

    public void setHeightAlert(boolean active) {
        mHeightAlert = active;
    }

    public boolean getDriveMode() {
        return mDriveMode;
    }

    public void setDriveMode(boolean active) {
        mDriveMode = active;
    }

    /**
     * Returns an empty string, not null, when no name has been saved or loaded.
     */
    public String getBoatName() {
        return mBoatName;
    }

    public void setBoatName(String boatName) {
        mBoatName = boatName;
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        mLength = length;
    }

    public int getFuel() {
        return mFuel;
    }

    public void setFuel(int fuel) {
        mFuel = fuel;
    }

    public int getBoatDraft() {
        return mBoatDraft;
    }

    public void setBoatDraft(int boatDraft) {
        mBoatDraft = boatDraft;
    }

    public boolean getShowHarbours() {
        return mShowHarbours;
    }

    public void setShowHarbours(boolean showHarbours) {
        mShowHarbours = showHarbours;
    }

    public boolean getShowBridges() {
        return mShowBridges;
    }

    public void setShowBridges(boolean showBridges) {
        mShowBridges = showBridges;
    }

    public boolean getShowLocks() {
        return mShowLocks;
    }

    public void setShowLocks(boolean showLocks) {
        mShowLocks = showLocks;
    }

    public int getLanguage() {
        return mLanguage;
    }

    /**
     * Maps the app language index to a locale: 0 is de, 1 en, 2 pl, 3 nl and 4 es. Any other
     * value, such as -1 or 7, falls back to de. A new Locale is built on each call.
     */
    public Locale getLanguageLocale() {
        switch (mLanguage) {
        case 0:
            return new Locale("de");
        case 1:
            return new Locale("en");
        case 2:
            return new Locale("pl");
        case 3:
            return new Locale("nl");
        case 4:
            return new Locale("es");
        default:
            return new Locale("de");
        }
    }

    /**
     * Uses the same index table as getLanguageLocale, but applies it to the separate ELWIS
     * language field. The two switches must be kept in step when a language is added.
     */
    public Locale getLanguageElwis() {
        switch (language) {
        case 0:
            return new Locale("de");
        case 1:
            return new Locale("en");
        case 2:
            return new Locale("pl");
        case 3:
            return new Locale("nl");
        case 4:
            return new Locale("es");
        default:
            return new Locale("de");
        }
    }

    /**
     * Sets the app language mLanguage, not the field named language; that field is the ELWIS
     * language set by setElwisLanguage.
     */
    public void setLanguage(int language) {
        mLanguage = language;
    }

    public void setElwisLanguage(int value) {
        language = value;
    }

    public int getElwisLanguage() {
        return language;
    }

    public int getEnergySaver() {
        return mEnergySaver;
    }

    public void setEnergySaver(int energySaver) {
        mEnergySaver = energySaver;
    }

    public int getObjectRecognition() {
        return mObjectRecognition;
    }

    public void setObjectRecognition(int objectRecognition) {
        mObjectRecognition = objectRecognition;
    }

    public boolean getOnlineMode() {
        return mOnlineMode;
    }

    public void setOnlineMode(boolean onlineMode) {
        mOnlineMode = onlineMode;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    public void setServerAddress(String serverAddress) {
        mServerAddress = serverAddress;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public void setServerPort(int serverPort) {
        mServerPort = serverPort;
    }

    /**
     * May return a value that load converted from a stored string.
     */
    public int getFrequency() {
        return mFrequency;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    public String getDataOrigin() {
        return mDataOrigin;
    }

    public void setDataOrigin(String dataOrigin) {
        mDataOrigin = dataOrigin;
    }

    public boolean getAdvancedFormat() {
        return mAdvancedFormat;
    }

    public void setAdvancedFormat(boolean advancedFormat) {
        mAdvancedFormat = advancedFormat;
    }

    public boolean getServiceIsRunning() {
        return mServiceIsRunning;
    }

    public void setServiceIsRunning(boolean isRunning) {
        mServiceIsRunning = isRunning;
    }

    public String getSkipperName() {
        return skipperName;
    }

    public void setSkipperName(String name) {
        skipperName = name;
    }

    public String getSkipperId() {
        return skipperId;
    }

    public void setSkipperId(String id) {
        skipperId = id;
    }

    /**
     * Reads the same email field as getEmail, and setSkipperEmail writes the same field as
     * setEmail, so the two pairs are interchangeable.
     */
    public String getSkipperEmail() {
        return email;
    }

    public void setSkipperEmail(String email) {
        this.email = email;
    }

    public void setCountryFilesPath(String path) {
        countryFilesPath = path;
    }

    public String getCountryFilesPath() {
        return countryFilesPath;
    }

    public void setNightModeState(boolean value) {
        nightMode = value;
    }

    /**
     * Reflects the field nightMode, which is persisted under nightModeState.
     */
    public boolean isInNightMode() {
        return nightMode;
    }

    /**
     * The getter shares its name with the boolean field it returns, and save uses that same name
     * as the key.
     */
    public boolean isBridgesLayerEnabled() {
        return isBridgesLayerEnabled;
    }

    public void setBridgesLayerEnabled(boolean value) {
        isBridgesLayerEnabled = value;
    }

    public boolean isDistanceMarksLayerEnabled() {
        return isDistanceMarksLayerEnabled;
    }

    public void setDistanceMarksLayerEnabled(boolean value) {
        isDistanceMarksLayerEnabled = value;
    }

    public int getBridgesLayerRange() {
        return bridgesLayerRange;
    }

    public void setBridgesLayerRange(int value) {
        bridgesLayerRange = value;
    }

    public int getDistanceMarksLayerRange() {
        return distanceMarksLayerRange;
    }

    /**
     * Like the bridges range, this value is persisted under a key equal to its field name and
     * loads as 0 when absent.
     */
    public void setDistanceMarksLayerRange(int value) {
        distanceMarksLayerRange = value;
    }
}
