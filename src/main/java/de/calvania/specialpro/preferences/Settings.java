package de.calvania.specialpro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.check.Storage;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.fuel.AlertType;
import de.calvania.specialpro.utils.fuel.FuelAlert;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

public final class Settings extends BaseSettings {

    /**
     * Source retention only. It marks int parameters meant to hold the fuel alert mask constants,
     * but nothing checks the values at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FuelAlertType {
    }

    private static final String LANGUAGE = "language";
    private static final String NIGHT_MODE_ENABLED = "nightModeState";
    /**
     * Bit flags that combine with OR. ALL_FUEL_ALERT is 1 | 2 = 3, and the stored
     * "availableAlertMask" defaults to it.
     */
    public static final int NONE_FUEL_ALERT = 0; // 0b00000000
    public static final int LOW_FUEL_ALERT = 1;  // 0b00000001
    public static final int CRITICAL_FUEL_ALERT = 2;  // 0b00000010
    public static final int ALL_FUEL_ALERT = LOW_FUEL_ALERT | CRITICAL_FUEL_ALERT;  // 0b00000011
    private static final String ELWIS_LAST_UPDATE_DATE = "lastUpdateDate";
    private static final int[] objectRecognitionArray = {1, 2, 3, 4, 5, 10};
    private static Settings instance = null;

    private Settings(final Context context) {
        super("Calvania", context);
    }

    /**
     * Created lazily on first call. Being synchronized, concurrent first calls all get the same
     * instance.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings(Application.getInstance());
        }
        return instance;
    }

    /**
     * @param rootDir set file warn for external
     *
     */
    public void resetWriteWarning(final File rootDir) {
        // Only runs on API 23 (M) and later, which added runtime permissions. On older devices the
        // stored flag is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The warning is turned on exactly when Storage reports no write permission for
            // rootDir.
            edit().putBoolean("writeWarn", !Storage.hasWritePermission(rootDir));
        }
    }

    public boolean isWriteWarningEnabled() {
        return pref().getBoolean("writeWarn", false);
    }

    public void clearWriteWarning() {
        edit().putBoolean("writeWarn", false);
    }

    /**
     * language
     */
    public boolean isLanguageSet() {
        // -1 means no language was ever chosen. getLanguageId falls back to Language.getDefault()
        // instead, so getLanguage works even when this returns false.
        return (pref().getInt(LANGUAGE, -1) != -1);
    }

    private int getLanguageId() {
        return pref().getInt(LANGUAGE, Language.getDefault());
    }

    public Language getLanguage() {
        // The stored value is an enum ordinal. Reordering or removing Language constants changes
        // what saved values mean, and an ordinal outside the range throws
        // ArrayIndexOutOfBoundsException.
        return Language.values()[getLanguageId()];
    }

    public Settings setLanguage(final Language language) {
        // Stored as the ordinal, which getLanguage reads back by index into Language.values().
        edit().putInt(LANGUAGE, language.ordinal());
        return this;
    }

    /**
     * night mode
     */
    public boolean getNightModeEnabled() {
        return pref().getBoolean(NIGHT_MODE_ENABLED, false);
    }

    /**
     * @return render theme path
     */
    public String getRenderThemePath() {
        if (getNightModeEnabled()) {
            return "renderthemes/rendertheme-vtm-inv.xml";
        }
        return "renderthemes/rendertheme-vtm.xml";
    }

    /**
     * @return v4 render theme path
     */
    public String getRenderThemeV4Path() {
        if (getNightModeEnabled()) {
            return "renderthemes/rendertheme-v4-inv.xml";
        }
        return "renderthemes/rendertheme-v4.xml";
    }

    /**
     * @return map path
     */
    public String getMapPath() {
        return pref().getString("map_dir", "");
    }

    /**
     * @param mapPath that chosen map path
     */
    public void setMapPath(final String mapPath) {
        edit().putString("map_dir", mapPath);
    }

    /**
     * @return head Mode status
     */
    public boolean getHeadModeEnabled() {
        return pref().getBoolean("headMode", true);
    }

    /**
     * @param state enable or disable
     */
    public void setHeadModeEnabled(final boolean state) {
        edit().putBoolean("headMode", state);
    }

    /**
     * @return drive Mode status
     */
    public boolean getDriveModeEnabled() {
        return pref().getBoolean("driveMode", true);
    }

    /**
     * @param state boolean enable or disable
     */
    public void setDriveModeEnabled(final boolean state) {
        edit().putBoolean("driveMode", state);
    }

    /**
     * @return minimal gps update Interval
     */
    public int getMinGPSUpdateTimeMilliseconds() {
        return pref().getInt("minGPSUpdateTime", 1000);
    }

    /**
     * @return minimal gps update distance
     */
    public float getMinGPSUpdateMeters() {
        return pref().getFloat("minGPSUpdateMeters", 1);
    }

    /**
     * @return deviceId
     */
    public String getDeviceId() {
        return pref().getString("deviceID", "");
    }

    /**
     * @return server address
     */
    public String getTracCarServerAddress() {
        return pref().getString("serverAddress", "");
    }

    public int getTracCarServerPort() {
        // -1 means no port stored.
        return pref().getInt("serverPort", -1);
    }

    /**
     * @return interval of feedback
     */
    public int getTracCarInterval() {
        return pref().getInt("frequency", 0);
    }

    /**
     * @return advance format status
     */
    public boolean getTracCarExtendedEnabled() {
        return pref().getBoolean("advanceFormat", false);
    }

    public boolean getTracCarIsRunning() {
        return pref().getBoolean("serviceIsRunning", false);
    }

    /**
     * @return boat height
     */
    public int getBoatHeight() {
        // -1 means no height stored. Width and length use the same default.
        return pref().getInt("height", -1);
    }

    /**
     * @return boat width
     */
    public int getBoatWidth() {
        return pref().getInt("width", -1);
    }

    /**
     * @return boat length
     */
    public int getBoatLength() {
        return pref().getInt("length", -1);
    }

    /**
     * @return boat draft
     */
    public int getBoatDraft() {
        return pref().getInt("boatDraft", 0);
    }

    /**
     * @return boat draft to calculate
     */
    public boolean useBoatForAutoRoute() {
        return pref().getBoolean("useBoatAutoRoute", false);
    }

    /**
     * @param state boolean
     */
    public void useBoatForAutoRouteEnabled(final boolean state) {
        edit().putBoolean("useBoatAutoRoute", state);
    }

    /**
     * @return get option for full search autoRoute
     */
    public boolean useAutoRouteAlternatives() {
        return pref().getBoolean("useFullRouteSearch", false);
    }

    /**
     * @param state boolean
     */
    public void useAutoRouteAlternativesEnabled(final boolean state) {
        edit().putBoolean("useFullRouteSearch", state);
    }

    /**
     * @return boolean for export
     */
    public boolean getTrackExporting() {
        return pref().getBoolean("saveOnSdCard", false);
    }

    /**
     * @return int, distance for record position
     */
    public int getDistanceToRecordInMeters() {
        return pref().getInt("distanceToRecord", 10);
    }

    /**
     * @return String, email address
     */
    public String getEmail() {
        return pref().getString("email", "");
    }

    /**
     * @return @boolean, sending routes enabled
     */
    public boolean getSendRoutesEnabled() {
        return pref().getBoolean("sendEmail", true);
    }

    /**
     * @return autoRouteSearch dist in km
     */
    public double getAutoRouteSearchKms() {
        // Stored as a float and widened to double on return.
        return pref().getFloat("autoRouteSearchKms", 5);
    }

    /**
     * @return avg speed
     */
    public int getAutoRouteAvgSpeedIndex() {
        return pref().getInt("standardSpeed", 0);
    }

    /**
     * @param index from selection
     */
    public void setAutoRouteAvgSpeedIndex(final int index) {
        edit().putInt("standardSpeed", index);
    }

    /**
     * @return avgTime
     */
    public int getAutoRouteAvgTimeIndex() {
        return pref().getInt("maxDriveDaily", 0);
    }

    /**
     * @param index from selection
     */
    public void setAutoRouteAvgTimeIndex(final int index) {
        edit().putInt("maxDriveDaily", index);
    }

    /**
     * @return tilt Mode status
     */
    public boolean getTiltModeEnabled() {
        return pref().getBoolean("tiltMode", false);
    }

    /**
     * @param state enable or disable
     */
    public void setTiltModeEnabled(final boolean state) {
        edit().putBoolean("tiltMode", state);
    }

    /**
     * @return is distance marks layer enabled
     */
    public boolean getDistanceMarksEnabled() {
        return pref().getBoolean("isDistanceMarksLayerEnabled", false);
    }

    /**
     * @param state distance marks layer state
     */
    public void setDistanceMarksEnabled(final boolean state) {
        edit().putBoolean("isDistanceMarksLayerEnabled", state);
    }

    /**
     * @return is bridges layer enabled
     */
    public boolean getBridgesLayerEnabled() {
        return pref().getBoolean("isBridgesLayerEnabled", false);
    }

    /**
     * @return int option of display range bridges layer
     */
    public int getBridgesLayerRange() {
        return pref().getInt("bridgesLayerRange", 0);
    }

    /**
     * @param state bridges layer state
     */
    public void setBridgesLayerEnabled(final boolean state) {
        edit().putBoolean("isBridgesLayerEnabled", state);
    }

    /**
     * @return boolean gas Layer
     */
    public boolean getGasLayerEnabled() {
        return pref().getBoolean("isGasLayerEnabled", false);
    }

    /**
     * @param state of gas layer
     */
    public void setGasLayerEnabled(final boolean state) {
        edit().putBoolean("isGasLayerEnabled", state);
    }

    /**
     * @return long, objects search interval in milliseconds
     */
    public long getObjectsSearchMilliseconds() {
        // Stored as an int and widened to long. The key must be written with putInt, because
        // SharedPreferences.getInt throws ClassCastException for a value of another type.
        return pref().getInt("objectsSearchInterval", 10000);
    }

    /**
     * @return long waterway info update interval in milliseconds
     */
    public long getWaterWayInfoUpdateIntervalMS() {
        // Stored as an int like "objectsSearchInterval", and the same putInt rule applies.
        return pref().getInt("waterWayInfoInterval", 2000);
    }

    /**
     * @return boolean, show approaching bridge
     */
    public boolean getShowNearBridgesEnabled() {
        return pref().getBoolean("showBridges", true);
    }

    /**
     * @return boolean, show approaching harbour
     */
    public boolean getShowNearHarboursEnabled() {
        return pref().getBoolean("showHarbours", true);
    }

    /**
     * @return boolean, show approaching locks
     */
    public boolean getShowNearLocksEnabled() {
        return pref().getBoolean("showLocks", true);
    }

    /**
     * @return int[] distances
     */
    public int[] getObjectRecognitionDistanceArray() {
        // Returns the shared static array itself, the same one getObjectRecognitionDistanceInKms
        // reads, so callers must not write to it.
        return objectRecognitionArray;
    }

    /**
     * @return int object recognition
     */
    public int getObjectRecognitionDistanceInKms() {
        // The stored index must be 0..5 to fit objectRecognitionArray, or this throws. Example:
        // index 5 gives 10 km, and the default 0 gives 1 km.
        return objectRecognitionArray[getObjectRecognitionDistanceIndex()];
    }

    /**
     * @return int selected index
     */
    public int getObjectRecognitionDistanceIndex() {
        return pref().getInt("objectRecognition", 0);
    }

    /**
     * @return int count of Objects to display
     */
    public int getMaxNearObjectsCount() {
        return pref().getInt("objectRecognitionCount", 3);
    }

    /**
     * @return int minMapZoom
     */
    public int getMinMapZoomLevel() {
        return pref().getInt("minMapZoom", 10);
    }

    /**
     * @return int maxMapZoom
     */
    public int getMaxMapZoomLevel() {
        return pref().getInt("maxMapZoom", 20);
    }

    /**
     * @return @boolean, elwis display status
     */
    public boolean getElwisEnabled() {
        return pref().getBoolean("elwisStatus", false);
    }

    /**
     * @param state boolean for elwis
     */
    public void setElwisEnabled(final boolean state) {
        edit().putBoolean("elwisStatus", state);
    }

    /**
     * @return boolean lock operation status
     */
    public boolean getElwisLockOperationEnabled() {
        return pref().getBoolean("lockOperation", false);
    }

    /**
     * @param value boolean for lock
     */
    public void setElwisLockOperationEnabled(final boolean value) {
        edit().putBoolean("lockOperation", value);
    }

    /**
     * @return boolean news with restrictions
     */
    public boolean getElwisNewsWithLimitationsEnabled() {
        return pref().getBoolean("newsWithLimitations", false);
    }

    /**
     * @param state boolean news with restrictions
     */
    public void setElwisNewsWithLimitationsEnabled(final boolean state) {
        edit().putBoolean("newsWithLimitations", state);
    }

    /**
     * @return the country id
     */
    public int getElwisCountryId() {
        return pref().getInt("country", 0);
    }

    /**
     * @param countryID The country id for elwis News Query
     */
    public void setElwisCountryId(final int countryID) {
        edit().putInt("country", countryID);
    }

    /**
     * @return int days since
     */
    public int getElwisDays() {
        return pref().getInt("days", 0);
    }

    /**
     * @param value numbers of days
     */
    public void setElwisDays(final int value) {
        edit().putInt("days", value);
    }

    /**
     * @return status for pegel
     */
    public boolean getPegelEnabled() {
        return pref().getBoolean("pegelStatus", false);
    }

    /**
     * @param state @boolean for pegel
     */
    public void setPegelEnabled(final boolean state) {
        // Commits right away, so the flag is written before this method returns.
        edit().putBoolean("pegelStatus", state).commit();
    }

    /**
     * @return great circle color
     */
    public int getAutoRouteGreatCircleColor() {
        // The mask keeps the RGB bits and ANDs the alpha byte with 0x77, so alpha never exceeds
        // 0x77. Example: stored 0xff00ff00 gives 0x7700ff00, and an alpha of 0xaa becomes 0x22.
        return pref().getInt("greatCircleColor", 0x7700ff00) & 0x77ffffff;
    }


    /**
     * @return bool
     */
    public boolean getBackupIsPending() {
        return pref().getBoolean("restoreData", true);
    }

    /**
     * @param status the status
     */
    public void setBackupIsPending(final boolean status) {
        edit().putBoolean("restoreData", status);
    }

    /**
     * @return bool.
     */
    public boolean getBackupPerformed() {
        return pref().getBoolean("backupPerformed", false);
    }

    /**
     * @param status the backup performed
     */
    public void setBackupPerformed(final boolean status) {
        edit().putBoolean("backupPerformed", status);
    }

    /**
     * @return color int.
     */
    public int getBackgroundColor() {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse. The
        // default "#ffffff" is opaque white.
        return (Color.parseColor(Application.getInstance().getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE).getString("background-color", "#ffffff")));
    }

    /**
     * @return bool
     */
    public boolean getCompanyIsConfigured() {
        return Application.getInstance().getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE).getBoolean("company_configured", false);
    }

    /**
     * @return color of route
     */
    public int getAutoRouteColor() {
        return pref().getInt("alternateRouteColor", Color.RED);
    }

    /**
     * @param color Integer.
     */
    public void setAutoRouteColor(final int color) {
        edit().putInt("alternateRouteColor", color);
    }

    /**
     * @return colorARGb value
     */
    public int getARGBAutoRouteColor() {
        // Color bits are ANDed with the mask, so the result's alpha is the stored color's alpha
        // ANDed with the stored route alpha. Example: Color.RED 0xffff0000 with alpha 0xaa gives
        // 0xaaff0000.
        return getAutoRouteColorMask() & pref().getInt("alternateRouteColor", Color.RED);
    }

    private int getAutoRouteColorMask() {
        // Puts the route alpha in the top byte and all ones below it, so ANDing keeps RGB
        // untouched. The 0xffffffff & changes nothing on an int. Example: alpha 0xaa gives
        // 0xaaffffff.
        return 0xffffffff & (getAutoRouteAlpha() | 0x00ffffff);
    }

    /**
     * @return int shiftLeft alpha
     */
    public int getAutoRouteAlpha() {
        final int alpha = pref().getInt("alternateRouteAlpha", 0xaa);
        // Moves the alpha byte into bits 24..31. For alpha 0x80 or more the int is negative, which
        // is still a valid ARGB value.
        return (alpha << 24);
    }

    /**
     * @param alpha the route alpha
     */
    public void setAutoRouteAlpha(final int alpha) {
        // The range check keeps the shift in getAutoRouteAlpha inside the top byte. Values above
        // 255 would lose bits when shifted.
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("Invalid alpha value. Alpha = " + alpha + " out of range [0, 255]");
        }
        edit().putInt("alternateRouteAlpha", alpha);
    }

    /**
     * @return bool, use elwis messages
     */
    public boolean getAutoRouteUseElwisEnabled() {
        return pref().getBoolean("useElwisMessages", false);
    }

    /**
     * @return bool, use pegel for waterLevel
     */
    public boolean getAutoRouteUseWaterLevelEnabled() {
        return pref().getBoolean("waterLevel", false);
    }

    /**
     * @return bool use bridgeHeightWarning
     */
    public boolean getAutoRouteUseBridgeWarningEnabled() {
        return pref().getBoolean("bridgeHeightWarning", false);
    }

    /**
     * @return bool save planned Tour
     */
    public boolean getAutoRouteSaveTourEnabled() {
        return pref().getBoolean("saveTour", false);
    }

    /**
     * @return bool check on autoRouteReverse
     */
    public boolean getAutoRouteReverseEnabled() {
        return pref().getBoolean("reverseFinder", false);
    }

    /**
     * @return going to display KM Labels
     */
    public boolean getAutoRouteKMLabelEnabled() {
        return pref().getBoolean("dayPointKM", true);
    }

    /**
     * @param state describe route with km
     */
    public void setAutoRouteKMLabelEnabled(final boolean state) {
        edit().putBoolean("dayPointKM", state);
    }

    /**
     * @return bool, display additional Routes
     */
    public boolean getAutoRouteAlternativesEnabled() {
        return pref().getBoolean("alternateRoutes", true);
    }

    /**
     * Stores the six auto-route switches read above.
     */
    public void setAutoRouteSwitches(final boolean elwis, final boolean waterLevel, final boolean bridgeWarning,
                                     final boolean saveTour, final boolean reverse, final boolean alternatives) {
        edit().putBoolean("useElwisMessages", elwis).putBoolean("waterLevel", waterLevel).putBoolean("bridgeHeightWarning", bridgeWarning)
                .putBoolean("saveTour", saveTour).putBoolean("reverseFinder", reverse).putBoolean("alternateRoutes", alternatives);
    }

    /**
     * @return index of route line width
     */
    public int getAutoRouteLineWidthIndex() {
        return pref().getInt("routeLineWidthIndex", 2);
    }

    /**
     * @param index select width of route
     */
    public void setAutoRouteLineWidthIndex(final int index) {
        edit().putInt("routeLineWidthIndex", index);
    }

    /**
     * @return boolean display direction arrow
     */
    public boolean getAutoRouteUseArrowsEnabled() {
        // The module check comes first, so a stored true has no effect when route arrows are not
        // available.
        return Module.isRouteArrowsAvailable() && pref().getBoolean("routeUseArrows", false);
    }

    /**
     * @param state set display arrows
     */
    public void setAutoRouteUseArrowsEnabled(final boolean state) {
        edit().putBoolean("routeUseArrows", state);
    }

    /**
     * @return int, user map scale for seek bar
     */
    public int getMapUserScaleForBar() {
        // Maps a scale to a seek-bar position in steps of 0.05: 0.5 gives 0, the default 1.0 gives
        // 10, 1.5 gives 20. The int cast truncates toward zero, and scales below 0.5 give negative
        // positions. The other ...ForBar methods use the same formula.
        return (int) ((getMapUserScale() - 0.5f) * 20);
    }

    /**
     * @return float the user map scale
     */
    public float getMapUserScale() {
        return pref().getFloat("mapUserScale", 1.0f);
    }

    /**
     * @param value will save a float scale in pref
     */
    public void setMapUserScale(final float value) {
        edit().putFloat("mapUserScale", value);
    }

    /**
     * @return int userScale
     */
    public int getTextUserScaleForBar() {
        return (int) ((getTextUserScale() - 0.5f) * 20);
    }

    /**
     * @return float user text scale
     */
    public float getTextUserScale() {
        return pref().getFloat("textUserScale", 1.0f);
    }

    /**
     * @param value for text scale
     */
    public void setTextUserScale(final float value) {
        edit().putFloat("textUserScale", value);
    }

    /**
     * @return int for user icon scale
     */
    public int getIconUserScaleForBar() {
        return (int) ((getIconUserScale() - 0.5f) * 20);
    }

    /**
     * @return float for iconscale
     */
    public float getIconUserScale() {
        return pref().getFloat("iconUserScale", 1.0f);
    }

    /**
     * @param value for iconScale
     */
    public void setIconUserScale(final float value) {
        edit().putFloat("iconUserScale", value);
    }

    /**
     * @return pos of elwis icon
     */
    public int getElwisUserScaleForBar() {
        return (int) ((getElwisUserScale() - 0.5f) * 20);
    }

    /**
     * @return float of get elwis icon scale
     */
    public float getElwisUserScale() {
        return pref().getFloat("elwisUserScale", 1.0f);
    }

    /**
     * @param value for elwisIcon
     */
    public void setElwisUserScale(final float value) {
        edit().putFloat("elwisUserScale", value);
    }

    /**
     * @return int poiscale
     */
    public int getPOIUserScaleForBar() {
        return (int) ((getPOIUserScale() - 0.5f) * 20);
    }

    /**
     * @return float for user set POI Scale
     */
    public float getPOIUserScale() {
        return pref().getFloat("poiUserScale", 1.0f);
    }

    /**
     * @param value for poiScale
     */
    public void setPOIUserScale(final float value) {
        edit().putFloat("poiUserScale", value);
    }

    /**
     * @return a int for imageRouteScale
     */
    public int getRouteUserScaleForBar() {
        return (int) ((getRouteUserScale() - 0.5f) * 20);
    }

    /**
     * @return a float for scale route image
     */
    public float getRouteUserScale() {
        return pref().getFloat("routeUserScale", 1.0f);
    }

    /**
     * @param value routeScale
     */
    public void setRouteUserScale(final float value) {
        edit().putFloat("routeUserScale", value);
    }


    /**
     * @return pegel user scale
     */
    public int getPegelUserScaleForBar() {
        return (int) ((getPegelUserScale() - 0.5f) * 20);
    }

    /**
     * @return size of pegel
     */
    public float getPegelUserScale() {
        return pref().getFloat("pegelUserScale", 1.0f);
    }

    /**
     * @param value from seek bar in settings
     */
    public void setPegelUserScale(final float value) {
        edit().putFloat("pegelUserScale", value);
    }

    /**
     * @return AIS icon scale
     */
    public int getAISUserScaleForBar() {
        return (int) ((getAISUserScale() - 0.5f) * 20);
    }

    /**
     * @return ais size
     */
    public float getAISUserScale() {
        return pref().getFloat("aisUserScale", 1.0f);
    }

    /**
     * @param value for AIS scale
     */
    public void setAISUserScale(final float value) {
        edit().putFloat("aisUserScale", value);
    }

    /**
     * @return gas User scale
     */
    public int getGasUserScaleForBar() {
        return (int) ((getGasUserScale() - 0.5f) * 20);
    }

    /**
     * @return gasUserScale float
     */
    public float getGasUserScale() {
        return pref().getFloat("gasUserScale", 1.0f);
    }

    /**
     * @param value for gas scale
     */
    public void setGasUserScale(final float value) {
        edit().putFloat("gasUserScale", value);
    }

    /**
     * @return bridgesUserScale
     */
    public int getBridgesUserScaleForBar() {
        return (int) ((getBridgesUserScale() - 0.5f) * 20);
    }

    /**
     * @return bridgesUserScale
     */
    public float getBridgesUserScale() {
        return pref().getFloat("bridgesUserScale", 1.0f);
    }

    /**
     * @param value for bridge scale
     */
    public void setBridgesUserScale(final float value) {
        edit().putFloat("bridgesUserScale", value);
    }


    public String getLicenseEmail() {
        return pref().getString("license-email", "");
    }

    public void setLicenseEmail(final String email) {
        edit().putString("license-email", email);
    }

    public String getLicenseDevice() {
        return pref().getString("license-device", "");
    }

    public void setLicenseDevice(final String device) {
        edit().putString("license-device", device);
    }

    public String getLicenseType() {
        return pref().getString("license-type", "");
    }

    public void setLicenseType(final String type) {
        edit().putString("license-type", type);
    }

    public boolean getLicenseValidity() {
        return pref().getBoolean("license-validity", false);
    }

    public void setLicenseValidity(final boolean validity) {
        edit().putBoolean("license-validity", validity);
    }

    public boolean getHeightAlertEnabled() {
        return pref().getBoolean("heightAlert", true);
    }

    public boolean getLTLEnabled() {
        return pref().getBoolean("license-ltl", false);
    }

    public int getFuel() {
        return pref().getInt("fuel", 50);
    }

    public float getFuelCapacity() {
        return pref().getFloat("fuelCapacity", 50);
    }

    public void setFuelCapacity(final float fuelCapacity) {
        edit().putFloat("fuelCapacity", fuelCapacity);
    }

    public float getFuelLevel() {
        return pref().getFloat("fuelLevel", 0);
    }

    public void setFuelLevel(final float fuelLevel) {
        edit().putFloat("fuelLevel", fuelLevel);
    }

    public String getFuelSettings() {
        return pref().getString("fuelSettings", "");
    }

    public void setFuelSettings(final String str) {
        edit().putString("fuelSettings", str);
    }

    public boolean getFuelEngineEnabled() {
        return pref().getBoolean("fuelEngineEnabled", false);
    }

    public void setFuelEngineEnabled(final boolean fuelEngineOn) {
        edit().putBoolean("fuelEngineEnabled", fuelEngineOn);
    }

    public String getCountryCodeSelected() {
        return pref().getString("countryCodeSelected", "de");
    }

    public Country getCountrySelected() {
        return Country.resolve(getCountryCodeSelected());
    }

    public void setCountryCodeSelected(final String countryCode) {
        edit().putString("countryCodeSelected", countryCode);
    }

    /**
     * Set paths to map and dat files for a specific country
     */
    public void setCountryDir(final String countryCode,
                              final String mapPath, final String datPath) {
        // Writes both per-country keys in one editor and commits at once. The active
        // "map_dir"/"dat_dir" keys are not touched, so a country that is already selected only
        // picks these up on a later changeCountry.
        pref().edit()
                .putString("map_dir:" + countryCode, mapPath)
                .putString("dat_dir:" + countryCode, datPath)
                .commit();
    }

    public String getCountryMapDir(final String countryCode) {
        return pref().getString("map_dir:" + countryCode, "");
    }

    /**
     * Stores the active map/dat paths under the current country and activates
     * the paths of the new country, falling back to its default files.
     */
    public void changeCountry(final String newCountryCode) {
        // Swaps the active paths from the current country to the new one. The old country's active
        // "map_dir"/"dat_dir" values are saved under its own keys, the new country's saved paths
        // become active, and everything goes in one synchronous commit. Choosing the country that
        // is already selected returns early and writes nothing. "de" matches the default of
        // getCountryCodeSelected.
        final String currentCountryCode = pref().getString("countryCodeSelected", "de");
        if (currentCountryCode.equals(newCountryCode))
            return;
        String newMapFilePath = pref().getString("map_dir:" + newCountryCode, "");
        String newDatFilePath = pref().getString("dat_dir:" + newCountryCode, "");

        final SharedPreferences.Editor editor = pref().edit();
        // If the new country has no saved map path, its default file path from FileBuilder is
        // used. That path is also stored under the country key, so later switches find it.
        if (TextUtils.isEmpty(newMapFilePath)) {
            newMapFilePath = FileBuilder
                    .getFile(Country.resolve(newCountryCode).getMapFileName())
                    .getAbsolutePath();
            editor.putString("map_dir:" + newCountryCode, newMapFilePath);
        }
        if (TextUtils.isEmpty(newDatFilePath)) {
            newDatFilePath = FileBuilder
                    .getFile(Country.resolve(newCountryCode).getDatFileName())
                    .getAbsolutePath();
            editor.putString("dat_dir:" + newCountryCode, newDatFilePath);
        }

        // The pref() reads in this chain run before commit, so they return the paths active before
        // the switch. Those are the ones saved for the old country.
        editor.putString("countryCodeSelected", newCountryCode)
                .putString("map_dir:" + currentCountryCode, pref().getString("map_dir", ""))
                .putString("dat_dir:" + currentCountryCode, pref().getString("dat_dir", ""))
                .putString("map_dir", newMapFilePath)
                .putString("dat_dir", newDatFilePath)
                .commit();
    }

    public FuelAlert getLowFuelAlert() {
     return new FuelAlert(LOW_FUEL_ALERT,
             AlertType.values()[pref().getInt("lowFuelAlertType", 1)],
             pref().getFloat("lowFuelAlertValue", 50f / 3));
    }

    public void setLowFuelAlert(FuelAlert alert) {
        edit().putInt("lowFuelAlertType", alert.getType().ordinal());
        edit().putFloat("lowFuelAlertValue", alert.getValue());
    }

    public FuelAlert getCriticalFuelAlert() {
        return new FuelAlert(CRITICAL_FUEL_ALERT,
                AlertType.values()[pref().getInt("criticalFuelAlertType", 1)],
                pref().getFloat("criticalFuelAlertValue", 50f / 6));
    }

    public void setCriticalFuelAlert(FuelAlert alert) {
        edit().putInt("criticalFuelAlertType", alert.getType().ordinal());
        edit().putFloat("criticalFuelAlertValue", alert.getValue());
    }

    public int getFuelAlertAvailable() {
        // With nothing stored, both low and critical alerts count as available.
        return pref().getInt("availableAlertMask", Settings.ALL_FUEL_ALERT);
    }

    public void setFuelAlertAvailable(@FuelAlertType int alertMask) {
        edit().putInt("availableAlertMask", alertMask);
    }

    public boolean isFuelAlertAvailable(@FuelAlertType int alertTypeMask) {
        // True when any bit of the argument is also set in the stored mask. Passing ALL_FUEL_ALERT
        // is true if either alert is available. Passing NONE_FUEL_ALERT is always false.
        return (getFuelAlertAvailable() & alertTypeMask) != Settings.NONE_FUEL_ALERT;
    }


    public String getElwisLastUpdateDate(){
        return pref().getString( ELWIS_LAST_UPDATE_DATE,"");
    }

    public void setElwisLastUpdateDate(String lastUpdateDate){
        edit().putString(ELWIS_LAST_UPDATE_DATE, lastUpdateDate);
    }

    public boolean isFileDeletionNeverPerformed(){
        return pref().getBoolean("invalidateWrongDat", true);
    }

    public void setFileDeletionPerformed(){
        edit().putBoolean("invalidateWrongDat", false);
        // save() right after the write makes the one-time flag persist immediately.
        save();
    }


    /* --------- AIS ---------- */

    /**
     * @return boolean for ais display
     */
    public boolean isAISLayerEnabled() {
        // isAISValid always returns true here, so only the stored "aisEnabled" flag decides.
        return isAISValid() && pref().getBoolean("aisEnabled", false);
    }

    /**
     * @param state for AIS display
     */
    public void setAISLayerEnabled(final boolean state) {
        edit().putBoolean("aisEnabled", state);
    }

    /**
     * @return interval of ais
     */
    public int getAISInterval() {
        return pref().getInt("aisInterval", 180000);
    }

    /**
     * @param interval for AIS feedback
     */
    public void setAISInterval(final int interval) {
        edit().putInt("aisInterval", interval);
    }

    /**
     * @return selected interval index
     */
    public int getAISIntervalIndex() {
        return pref().getInt("aisIntervalIndex", 2);
    }

    public void setAISIntervalIndex(final int index) {
        edit().putInt("aisIntervalIndex", index);
    }

    public boolean isAISValid() {
        return true;
    }

    public String getDirectory() {
        return pref().getString("mainDir", "");
    }

    public void setDirectory(String path) {
        edit().putString("mainDir", path);
    }

    public String getPromapsDirectory(){
        return pref().getString("promapsDir","");
    }

    public void setPromapsDirectory(String path){
        edit().putString("promapsDir", path);
    }

    public int getDistanceMarksDisplayDistance(final Context context) {
        // The stored range index must fit the length of the array_bridges_layer_values resource,
        // and the entry is multiplied by 1000. Example: an entry of 5 gives 5000.
        return context.getResources().getIntArray(R.array.array_bridges_layer_values)[getDistanceMarksRangeIndex()] * 1000;
    }

    public int getDistanceMarksRangeIndex() {
        return pref().getInt("distanceMarksLayerRange", 0);
    }

    public boolean getUpdatesSet(){
        final long timestamp = pref().getLong("updatesTime",0L);
        if(timestamp == 0)
            return false;

        // 0 means never set and reads as false. Otherwise this is true only once the current time
        // has passed the stored timestamp.
        return System.currentTimeMillis() > timestamp;
    }

    public boolean getUpdatesEnabled(){
        final long timestamp = pref().getLong("updatesTime",0L);
        if(timestamp == 0){
            Log.w("Settings", "updates time not set");
            return false;
        }

        // Same test as getUpdatesSet, but it also logs when no timestamp is stored.
        return System.currentTimeMillis() - timestamp > 0L;
    }

    public void setUpdatesDisabled(){
        // 7 days is 604,800,000 ms. getUpdatesSet and getUpdatesEnabled stay false until that time
        // has passed.
        final long delayToNextCheck = TimeUnit.DAYS.toMillis(7);
        Log.d("Settings", "updates time delayed to 7 days");
        edit().putLong("updatesTime", System.currentTimeMillis() + delayToNextCheck);
    }
}
