/*
 * Static helpers that read values from a feature's string tag map, build type-specific wrappers,
 * GPX waypoints and JSON strings, and make display labels. Most getters pass an ordered key array
 * to getValue, which takes the first key that has a value and prefers its ":" + languageCode
 * variant; the numeric getters then pass that text through getCleanValue and MathUtils. The static
 * block sets the shared languageCode from Settings when the class loads, and lookups keep using
 * that suffix until updateLanguage is called. loadReference resolves a reference through the local
 * data source when needed, and wrapFeature then picks a wrapper class by FeatureType.
 */
package de.calvania.specialpro.models.features;

import android.content.Context;

import com.google.gson.JsonObject;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.MathUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeatureUtils {

    /**
     * Throws even if reached through reflection, so the class can never be instantiated.
     */
    private FeatureUtils() {
        throw new IllegalStateException("No Instance");
    }

    /**
     * Builds a new WrappedFeature on each call from the given position, raw JSON and type.
     */
    public static Feature wrap(MapPoint position, JsonObject object, FeatureType type) {
        return new WrappedFeature(position, object, type);
    }

    /**
     * Tries the FeatureType constants in declaration order and returns the first one that accepts
     * the feature, so when two types match, enum order decides; returns null when none does.
     */
    static FeatureType calculateType(MappableFeature feature) {
        for (FeatureType it : FeatureType.values()) {
            if (it.matches(feature)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Writes every property as a string member of one JSON object, e.g. {"name":"X"}; this is not
     * the key/value array format used by toJson and toMap.
     */
    static String asMap(Feature feature) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> it : feature.getProperties().entrySet()) {
            json.addProperty(it.getKey(), it.getValue());
        }
        return json.toString();
    }

    /**
     * Builds a reverse lookup from raw tag key to a canonical name (maxheight, maxwidth,
     * maxlength, maxdraft, name); keys that appear in several arrays, such as "height", map to the
     * same canonical name either way.
     */
    public static Map<String, String> mappedNames() {
        Map<String, String> names = new HashMap<>();
        mapNames("maxheight", BRIDGE_HEIGHT, names);
        mapNames("maxheight", LOCK_HEIGHT, names);
        mapNames("maxwidth", BRIDGE_WIDTH, names);
        mapNames("maxwidth", LOCK_WIDTH, names);
        mapNames("maxlength", LOCK_LENGTH, names);
        mapNames("maxdraft", DRAFT, names);
        mapNames("name", NAME_KEYS, names);
        names.remove("clearance_height");
        names.remove("clearance_width");
        names.put("clearance_height_safe", "clearance_height");
        names.put("clearance_width_safe", "clearance_width");
        return names;
    }

    /**
     * Places the waypoint at the feature position and stores the reference's node id on it; only
     * the five listed types get a type and icon here, so DISTANCE_MARK and any other type leave
     * them as the constructor set them.
     */
    public static GPXWayPoint toGPX(MapPoint position, FeatureType type, Reference reference, String name) {
        GPXWayPoint point = new GPXWayPoint(position.getLatitude(), position.getLongitude());
        point.setFeatureNodeId(reference.getNode());

        // A null name leaves the waypoint's name as constructed.
        if (name != null) {
            point.setName(name);
        }

        switch (type) {
            case BRIDGE:
                point.setType("poi_bridgeok");
                point.setIcon("poi_bridgeok");
                break;
            case LOCK:
                point.setType("poi_lock");
                point.setIcon("poi_lock");
                break;
            case HARBOUR:
                point.setType("poi_harbour");
                point.setIcon("poi_harbour");
                break;
            case GAS_STATION:
                point.setType("poi_gas");
                point.setIcon("poi_gas");
                break;
            case WATERWAY:
                point.setType("poi_watercourse");
                point.setIcon("poi_watercourse");
                break;
            default:
                break;
        }
        // Builds a brace-less JSON-style fragment, e.g. type code "x" and node "42" give
        // "type":"x","id":"42"; neither value is escaped.
        point.setDescription("\"type\":\"" + type.getCode() + "\",\"id\":\"" + reference.getNode() + "\"");
        point.fixResource();
        return point;
    }

    /**
     * The cleaned text is null when none of the keys is present, and MathUtils receives it as it
     * is.
     */
    public static float getFloatValue(MappableFeature feature, String... keys) {
        return MathUtils.toFloat(getCleanValue(feature, keys));
    }

    public static int getIntValue(MappableFeature feature, String... keys) {
        return MathUtils.toInteger(getCleanValue(feature, keys));
    }

    /**
     * Returns null when the data source finds no feature for the node, because wrapFeature passes
     * null through.
     */
    public static Feature loadReference(Reference reference) {
        return wrapFeature(loadReferenceIfNotLoaded(reference));
    }

    /**
     * Skips the database query when the reference already is a Feature and returns it unwrapped.
     */
    public static Feature loadReferenceIfNotLoaded(Reference reference) {
        if (reference instanceof Feature) {
            return (Feature) reference;
        }
        return VTMLocalDataSource.getInstance().loadFeatureByNode(reference.getNode());
    }

    /**
     * Null in, null out; DISTANCE_MARK and any type without a wrapper class come back unchanged.
     */
    public static Feature wrapFeature(Feature feature) {
        if (feature == null) {
            return null;
        }
        switch (feature.getType()) {
            case BRIDGE:
                return wrapInternal(feature, Bridge.class);
            case HARBOUR:
                return wrapInternal(feature, Harbour.class);
            case LOCK:
                return wrapInternal(feature, Lock.class);
            case WATERWAY:
                return wrapInternal(feature, Waterway.class);
            case GAS_STATION:
                return wrapInternal(feature, GasStation.class);

            default:
                return feature;
        }
    }

    /**
     * The class argument serves only to detect an existing wrapper, e.g. a LockFeature passed for
     * LOCK is returned as is, so wrapping twice gives the same object; otherwise the
     * implementation is chosen from feature.getType() again.
     */
    private static Feature wrapInternal(Feature feature, Class<? extends FeatureObject> type) {
        if (type.isAssignableFrom(feature.getClass())) {
            return feature;
        }
        switch (feature.getType()) {
            case BRIDGE:
                return new BridgeFeature(feature);
            case HARBOUR:
                return new HarbourFeature(feature);
            case LOCK:
                return new LockFeature(feature);
            case WATERWAY:
                return new WaterwayFeature(feature);
            case GAS_STATION:
                return new GasStationFeature(feature);

            default:
                return feature;
        }
    }

    public static String getNode(MappableFeature feature) {
        return getValue(feature, NODE);
    }

    public static String getWebsite(MappableFeature feature) {
        return getValue(feature, WEBSITE);
    }

    public static String getPhone(MappableFeature feature) {
        return getValue(feature, PHONE);
    }

    /**
     * Reads the raw waterway tag with no language variant and needs an exact, case-sensitive
     * match; anything FeatureType.LOCK accepts is excluded even when its waterway value is listed.
     */
    public static boolean matchesWaterway(MappableFeature feature) {
        String waterway = feature.getProperty("waterway");
        return waterway != null && MATCHES_WATERWAY.contains(waterway) && !FeatureType.LOCK.matches(feature);
    }

    /**
     * Each array is in priority order: getValue returns the first key that has a value, so
     * reordering changes which tag wins when a feature carries several.
     */
    private static final String[] NODE = new String[]{"id", "@id"};
    private static final String[] NAME_KEYS = new String[]{"seamark:name", "obstacle_name", "name", "lock_name", "seamark:berth:name", "official_name"};
    private static final String[] ALT_NAME = new String[]{"alt_name", "old_name", "short_name"};
    private static final String[] BRIDGE_HEIGHT = new String[]{"height", "maxheight", "seamark:bridge:clearance_height"};
    private static final String[] BRIDGE_WIDTH = new String[]{"maxwidth", "width", "seamark:bridge:clearance_width", "est_width"};
    private static final String[] BRIDGE_CATEGORY = new String[]{"seamark:bridge:category"};
    private static final String[] BRIDGE_CLEARANCE_HEIGHT = new String[]{"seamark:bridge:clearance_height", "seamark:bridge:clearance_height_safe"};
    private static final String[] BRIDGE_CLEARANCE_WIDTH = new String[]{"seamark:bridge:clearance_width", "seamark:bridge:clearance_width_safe"};
    private static final String[] BRIDGE_DISTANCE_KM = new String[]{"river:waterway_distance", "seamark:distance_mark:distance"};
    private static final String[] HARBOUR_CATEGORY = new String[]{"seamark:harbour:category"};
    private static final String[] DISTANCE_MARK_DISTANCE_KM = new String[]{"seamark:distance_mark:distance"};
    private static final String[] DESCRIPTION = new String[]{"description"};
    private static final String[] PHONE = new String[]{"phone", "contact:phone", "waterway:lock:phone", "contact:mobile_phone"};
    private static final String[] MAX_SPEED = new String[]{"maxspeed", "waterway:maxspeed"};
    private static final String[] EMAIL = new String[]{"email"};
    private static final String[] WEBSITE = new String[]{"website"};
    private static final String[] OPENING_HOURS = new String[]{"opening_hours"};
    private static final String[] VHF = new String[]{"vhf"};
    private static final String[] DRAFT = new String[]{"draft", "maxdraft"};
    private static final String[] LOCK_HEIGHT = new String[]{"maxheight", "lock:height", "height", "waterway:lock:height", "waterway:maxheight", "seamark:bridge:clearance_height"};
    private static final String[] LOCK_WIDTH = new String[]{"width", "maxwidth", "waterway:lock:width", "seamark:gate:clearance_width", "est_width"};
    private static final String[] LOCK_LENGTH = new String[]{"length", "maxlength", "waterway:lock:length"};
    /**
     * Exact waterway tag values that matchesWaterway accepts.
     */
    private static final Set<String> MATCHES_WATERWAY = new HashSet<>(Arrays.asList("river", "canal", "stream", "weir",
            "riverbank", "milestone", "drain", "ditch", "drawbridge", "fairway", "derelict_canal", "waterfall", "unknown",
            "hazard", "navigation", "boat_lift", "bifurcation", "dam", "fish_pass", "sluice"));
    private static final String[] LOCK_PASSAGE_TIME = new String[]{"passage_time"};

    static {
        updateLanguage();
    }

    /**
     * Points every key in names at the one canonical name and overwrites any earlier mapping for
     * that key.
     */
    private static void mapNames(String name, String[] names, Map<String, String> hash) {
        for (String it : names) {
            hash.put(it, name);
        }
    }

    /**
     * Has no initializer: static initializers run in textual order, so one here would run after
     * the static block above and overwrite the value it set.
     */
    private static String languageCode;

    /**
     * Call this after the app language changes; getValue reads the field on every lookup.
     */
    public static void updateLanguage() {
        languageCode = Settings.getInstance().getLanguage().getCode();
    }

    /**
     * Stops at the first key whose plain value is non-null and returns its localized variant if
     * present, e.g. with languageCode "en" and tags name=A, name:en=B it returns B. A localized
     * tag without its plain key is never found, and later keys are skipped once one matches.
     * Returns null when no key is present or when keys is empty.
     */
    public static String getValue(MappableFeature feature, String... keys) {
        for (String key : keys) {
            String value = feature.getProperty(key);
            if (value != null) {
                String i18nValue = feature.getProperty(key + ":" + languageCode);
                return i18nValue == null ? value : i18nValue;
            }
        }
        return null;
    }

    /**
     * Produces an array of {"key":…,"value":…} objects in the map's iteration order, the format
     * toMap reads back; an entry whose put throws is logged and left out.
     */
    public static String toJson(Map<String, String> tags) {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            try {
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("value", entry.getValue());
                result.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Fills the given map and returns that same map. A parse failure is logged and ends the loop,
     * keeping the entries added before it, so malformed or null input yields a partial or
     * unchanged map; a duplicate key keeps its last value.
     */
    public static <T extends Map<String, String>> T toMap(String tags, T map) {
        try {
            final JSONArray json = new JSONArray(tags);
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.getJSONObject(i);
                map.put(object.getString("key"), object.getString("value"));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * LinkedHashMap keeps the array order, matching what toJson wrote.
     */
    public static Map<String, String> toMap(String tags) {
        return toMap(tags, new LinkedHashMap<>());
    }

    public static String getDisplayType(Context ctx, FeatureObject feature) {
        return getDisplayType(ctx, feature.getType());
    }

    public static String getDisplayType(Context ctx, FeatureType type) {
        switch (type) {
            case BRIDGE:
                return ctx.getString(R.string.lbl_bride);
            case HARBOUR:
                return ctx.getString(R.string.lbl_harbour);
            case LOCK:
                return ctx.getString(R.string.lbl_lock);
            case GAS_STATION:
                return ctx.getString(R.string.lbl_gas);
            case WATERWAY:
                return ctx.getString(R.string.lbl_waterway);
            case DISTANCE_MARK:
                return ctx.getString(R.string.lbl_distance_mark);
            default:
                return ctx.getString(R.string.lbl_object);
        }
    }

    /**
     * FeatureObject instances use their type's own name keys and other features use NAME_KEYS; no
     * alt name is appended, unlike getDisplayName.
     */
    public static String getSingleName(MappableFeature feature) {
        if (feature instanceof FeatureObject) {
            return getValue(feature, ((FeatureObject) feature).getType().getNameKeys());
        }
        return getValue(feature, NAME_KEYS);
    }

    public static String getOpeningHours(MappableFeature feature) {
        return getValue(feature, OPENING_HOURS);
    }

    public static String getDescription(MappableFeature feature) {
        return getValue(feature, DESCRIPTION);
    }

    public static String getEmail(MappableFeature feature) {
        return getValue(feature, EMAIL);
    }

    /**
     * The label comes from the type argument, not from the feature, and stands alone when no name
     * is found: "<label> - <name>" or "<label>".
     */
    public static String getDisplayTypeAndName(Context ctx, MappableFeature feature, FeatureType type) {
        String name = getSingleName(feature);
        String displayType = getDisplayType(ctx, type);
        if (name == null) {
            return displayType;
        }
        return displayType + " - " + name;
    }

    /**
     * Combines the primary name with the first alt, old or short name: name A with alt B gives "A
     * (B)", equal names give "A", only an alt gives "B", and neither gives null.
     */
    public static String getDisplayName(MappableFeature feature) {

        String name;
        if (feature instanceof FeatureObject) {
            name = getValue(feature, ((FeatureObject) feature).getType().getNameKeys());
        } else {
            name = getValue(feature, NAME_KEYS);
        }

        String altName = getAltName(feature);
        if (name == null) {
            name = altName;
        } else if (altName != null && !altName.equals(name)) {
            name += " (" + altName + ")";
        }
        return name;
    }

    public static String getAltName(MappableFeature feature) {
        return getValue(feature, ALT_NAME);
    }

    public static String getBridgeCategory(MappableFeature feature) {
        return getValue(feature, BRIDGE_CATEGORY);
    }

    public static float getBridgeHeight(MappableFeature feature) {
        return MathUtils.toFloat(getBridgeHeightAsText(feature));
    }

    public static String getBridgeHeightAsText(MappableFeature feature) {
        return getCleanValue(feature, BRIDGE_HEIGHT);
    }

    public static String getBridgeHeightWithUnit(MappableFeature feature) {
        return getValueWithUnit(getBridgeHeightAsText(feature));
    }

    public static float getBridgeWidth(MappableFeature feature) {
        return MathUtils.toFloat(getBridgeWidthAsText(feature));
    }

    public static String getBridgeWidthAsText(MappableFeature feature) {
        return getCleanValue(feature, BRIDGE_WIDTH);
    }

    public static String getBridgeWidthWithUnit(MappableFeature feature) {
        return getValueWithUnit(getBridgeWidthAsText(feature));
    }

    public static float getLockLength(MappableFeature feature) {
        return MathUtils.toFloat(getLockLengthAsText(feature));
    }

    public static String getLockLengthAsText(MappableFeature feature) {
        return getCleanValue(feature, LOCK_LENGTH);
    }

    public static String getLockLengthWithUnit(MappableFeature feature) {
        return getValueWithUnit(getLockLengthAsText(feature));
    }

    public static float getDraft(MappableFeature feature) {
        return MathUtils.toFloat(getDraftAsText(feature));
    }

    public static String getDraftAsText(MappableFeature feature) {
        return getCleanValue(feature, DRAFT);
    }

    public static String getDraftWithUnit(MappableFeature feature) {
        return getValueWithUnit(getDraftAsText(feature));
    }

    /**
     * Cleans the text again and appends "m", e.g. "4,5 m" becomes "4,5m"; null stays null. Used
     * for height, width, length and draft alike.
     */
    public static String getValueWithUnit(String heightAsText) {
        String cleanValue = getCleanValue(heightAsText);
        return cleanValue != null ? cleanValue.concat("m")
                : cleanValue;
    }

    private static String getCleanValue(MappableFeature feature, String[] keys) {
        return getCleanValue(getValue(feature, keys));
    }

    /**
     * Drops one trailing dot, then removes every "m" anywhere, then cuts at the last dash unless
     * it is the first character. E.g. "5 m." gives "5", "4 - 5 m" gives "4" (the lower end of a
     * range), and "-2" stays "-2"; because the dot is checked before the "m" is removed, "5. m"
     * gives "5.".
     */
    public static String getCleanValue(String value) {
        if (value != null) {
            if (value.endsWith(".")) {
                value = value.substring(0, value.length() - 1).trim();
            }
            value = value.replace("m", "").trim();
            int indexOfDash = value.lastIndexOf('-');
            if (indexOfDash > 0) {
                value = value.substring(0, indexOfDash).trim();
            }
        }
        return value;
    }

    /**
     * Exact, case-sensitive match on "opening"; a missing category gives false.
     */
    public static boolean isBridgeMovable(MappableFeature feature) {
        return "opening".equals(getBridgeCategory(feature));
    }

    /**
     * The plain clearance key is read first, and the key ending in _safe only when the plain one
     * is absent.
     */
    public static float getBridgeClearanceHeight(MappableFeature feature) {
        return MathUtils.toFloat(getCleanValue(feature, BRIDGE_CLEARANCE_HEIGHT));
    }

    public static float getBridgeClearanceWidth(MappableFeature feature) {
        return MathUtils.toFloat(getCleanValue(feature, BRIDGE_CLEARANCE_WIDTH));
    }

    /**
     * Prefers river:waterway_distance over the seamark distance mark.
     */
    public static float getBridgeDistanceKM(MappableFeature feature) {
        return getFloatValue(feature, BRIDGE_DISTANCE_KM);
    }

    public static String getHarbourCategory(MappableFeature feature) {
        return getValue(feature, HARBOUR_CATEGORY);
    }

    public static String getLockVHF(MappableFeature feature) {
        return getValue(feature, VHF);
    }

    public static String getLockPassageTime(MappableFeature feature) {
        return getValue(feature, LOCK_PASSAGE_TIME);
    }

    /**
     * Uses the mark's own kilometre value, not a tag, inserted into the format string with
     * String.valueOf.
     */
    public static String getDistanceMarkName(Context ctx, DistanceMark mark) {
        return ctx.getString(R.string.format_distance_mark, String.valueOf(mark.getKilometerValue()));
    }

    public static String getDistanceMarkDistanceKM(MappableFeature feature) {
        return getValue(feature, DISTANCE_MARK_DISTANCE_KM);
    }

    /**
     * Every "m" is stripped before conversion, e.g. "10 km/h" reaches MathUtils as "10 k/h".
     */
    public static int getWaterWayMaxSpeed(MappableFeature feature) {
        return getIntValue(feature, MAX_SPEED);
    }

    /**
     * Returns the raw tag text without cleaning.
     */
    public static String getWaterWayMaxSpeedAsText(MappableFeature feature) {
        return getValue(feature, MAX_SPEED);
    }
}
