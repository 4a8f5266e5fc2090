/*
 * Models one gauge station read from JSON with Gson: coordinates, names, river and a list of
 * measured time series. parse() turns that list into a map of ValueHolder snapshots keyed by
 * PegelUnit; getValues, getValue and every Status calculation read that map, which stays null
 * until parse() has run. getStatus(BoatInfo) builds a Status cached on the event, which compares
 * the boat draft plus a reserve with the measured water depth and maps the gauge's state strings
 * to WaterStatus and WaterLevelTendency values. isDangerous reads that cached status, and
 * getGeoPoint lazily wraps the coordinates in a PegelPoint that links back to this event.
 */
package de.calvania.specialpro.models.pegel;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.calvania.specialpro.R;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.TextFormatter;

import java.util.HashMap;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Implements the model for pegel events
 */
public class PegelEvent {
    /**
     * Shared by the nested TimeSeries class to warn about series names that getType cannot map.
     */
    private static final Logger log = Logger.getLogger(PegelEvent.class);

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("number")
    private String number;

    @SerializedName("shortname")
    private String shortName;

    @SerializedName("longname")
    private String longName;

    @SerializedName("km")
    private double km;

    @SerializedName("agency")
    private String agency;

    @SerializedName("water")
    private Water water;


    /**
     * Cached result of the first getStatus(BoatInfo) call; stays null until then, which is why
     * getStatus() may return null and isDangerous checks for it.
     */
    @Expose(deserialize = false,serialize = false)
    private PegelEvent.Status status = null;

    /**
     * getStatus compares the BoatInfo it is given with this field by reference to decide whether
     * the cached status must be recomputed.
     */
    @Expose(deserialize = false,serialize = false)
    private Boat.BoatInfo boatInfo = null;

    /**
     * Filled on first use by getGeoPoint and then reused, so every call returns the same
     * PegelPoint.
     */
    @Expose(deserialize = false,serialize = false)
    private GeoPoint geoPoint = null;

    /**
     * Raw series list from the JSON "timeseries" array; may be null when the key is absent, which
     * parse tolerates.
     */
    @SerializedName("timeseries")
    private List<TimeSeries> timeSeries = null;

    /**
     * Built by parse from timeSeries, one entry per recognised unit; null before parse, so any
     * lookup before then throws NullPointerException.
     */
    @Expose(deserialize = false,serialize = false)
    private HashMap<PegelUnit, PegelEvent.ValueHolder> values = null;


    /**
     * One measured quantity of the station as sent in JSON; only series with a currentMeasurement
     * and a recognised longName reach the values map.
     */
    public static class TimeSeries{
        @SerializedName("gaugeZero")
        private GaugeZero gaugeZero;

        @SerializedName("unit")
        private String unit;

        @SerializedName("currentMeasurement")
        private CurrentMeasurement currentMeasurement;

        @SerializedName("shortname")
        private String shortName;

        @SerializedName("equidistance")
        private int equidistance;

        @SerializedName("longname")
        private String longName;

        /**
         * Maps the series' upper-case German long name to a PegelUnit by exact string match, so
         * case and umlauts must match: "Abfluss" falls to default while "ABFLUSS" gives
         * FLOW_STRENGHT. Several spellings, such as raw-data and underscore variants, share one
         * unit. Unknown names log a warning and return null, which parse uses to skip the series;
         * longName must be non-null, because a string switch on null throws NullPointerException.
         */
        public PegelUnit getType() {
            switch (longName) {
                case "WASSERSTAND ROHDATEN":
                    return PegelUnit.WATER_DEPTH;
                case "ABFLUSS":
                case "ABFLUSS_ROHDATEN":
                    return PegelUnit.FLOW_STRENGHT;
                case "WASSERTEMPERATUR":
                case "WASSERTEMPERATUR ROHDATEN":
                    return PegelUnit.WATER_TEMPERATURE;
                case "GRUNDWASSER ROHDATEN":
                    return PegelUnit.GROUND_WATER_RAW_DATA;
                case "SAUERSTOFFGEHALT":
                    return PegelUnit.OXIGEN_CONTENT;
                case "FLIESSGESCHWINDIGKEIT":
                    return PegelUnit.FLOW_SPEED;
                case "PH-WERT":
                    return PegelUnit.ACIDITY;
                case "ELEKTRISCHE LEITFÄHIGKEIT":
                case "ELEKTRISCHE_LEITFÄHIGKEIT_ROHDATEN":
                    return PegelUnit.ELECTRICAL_CONDUCTIVITY;
                case "WINDRICHTUNG":
                    return PegelUnit.WIND_DIRECTION;
                case "WINDGESCHWINDIGKEIT":
                    return PegelUnit.WIND_SPEED;
                case "CHLORID":
                    return PegelUnit.CHLORID;
                case "NIEDERSCHLAG":
                    return PegelUnit.PRECIPITATION;
                case "NIEDERSCHLAGSINTENSITÄT":
                case "NIEDRSCHLAGSINTENSITÄT":
                    return PegelUnit.PRECIPITATION_INTENSITY;
                case "LUFTTEMPERATUR":
                case "LUFTTEMPERATUR ROHDATEN":
                    return PegelUnit.WIND_TEMPERATURE;
                case "REDOXSPANNUNG":
                    return PegelUnit.OXIDATION_POTENTIAL;
                case "SICHTWEITE":
                    return PegelUnit.SIGHT;
                case "DURCHFAHRTSHÖHE":
                    return PegelUnit.THROUGH_HEIGHT;
                case "LUFTFEUCHTE":
                    return PegelUnit.HUMIDITY;
                default:
                    log.warn("Unknown property " + longName);
                    return null;
            }
        }
    }

    /**
     * Reference zero of the gauge as sent in JSON: a value with its unit and the validity start
     * kept as a raw string.
     */
    public static class GaugeZero{
        @SerializedName("unit")
        private String unit;

        @SerializedName("value")
        private double value;

        @SerializedName("validFrom")
        private String validFrom;
    }

    /**
     * Latest reading of a series; ValueHolder copies value, trend and both state strings, and the
     * timestamp stays a raw string.
     */
    public static class CurrentMeasurement{
        @SerializedName("timestamp")
        private String timestamp;

        @SerializedName("value")
        private float value;

        @SerializedName("trend")
        private int trend;

        @SerializedName("stateMnwMhw")
        private String stateMnwMhw;

        @SerializedName("stateNswHsw")
        private String stateNswHsw;
    }

    /**
     * Safety verdict for this event and one boat. It reads the event's values map through
     * getValue, so the event must already be parsed when a Status is built or updated; both
     * results start as UNKNOWN_WATER_LEVEL until update runs.
     */
    public static class Status {

        @Expose(deserialize = false,serialize = false)
        private final PegelEvent pegelEvent;

        @Expose(deserialize = false,serialize = false)
        private WaterLevelTendency waterLevelTendency = WaterLevelTendency.UNKNOWN_WATER_LEVEL;

        @Expose(deserialize = false,serialize = false)
        private WaterStatus waterStatus = WaterStatus.UNKNOWN_WATER_LEVEL;

        /**
         * Computes both results immediately, so a new Status never reports the field defaults.
         */
        Status(PegelEvent pegelEvent, Boat.BoatInfo boatInfos) {
            this.pegelEvent = pegelEvent;
            update(boatInfos);
        }

        public WaterStatus getWaterStatus() {
            return waterStatus;
        }

        public WaterLevelTendency getWaterLevelTendency() {
            return waterLevelTendency;
        }

        /**
         * Recomputes status and tendency from the event's current water-depth snapshot; call it
         * again after the boat data changes.
         */
        public void update(Boat.BoatInfo boatInfos){
            waterStatus = calcWaterStatus(boatInfos);
            waterLevelTendency = calcWaterLevelTendency(boatInfos);
        }

        /**
         * Returns UNKNOWN_WATER_LEVEL when the event has no WATER_DEPTH value; otherwise combines
         * the depth state string with the draft check into one of the WaterStatus constants.
         */
        private WaterStatus calcWaterStatus(Boat.BoatInfo boatInfos) {
            PegelEvent.ValueHolder depth = pegelEvent.getValue(PegelUnit.WATER_DEPTH);
            if (depth == null) {
                return WaterStatus.UNKNOWN_WATER_LEVEL;
            }
            // safety margin added to the boat draft
            int reserve = 5;
            // True when draft plus reserve exceeds the measured depth, read directly with no unit
            // conversion: a draft of 120 gives 125 > 118, so true and an UNSAFE or warning result;
            // at a depth of 125 the strict comparison is false, so a SAFE result.
            boolean isValueAccurate = boatInfos.getBoatDraft() + reserve > depth.value;
            WaterLevel level;
            // Without the MNW/MHW state only the two INACCURATE results are possible, and neither
            // blocks automatic routing.
            if (depth.stateMnwMhw == null) {
                if (isValueAccurate) {
                    return WaterStatus.INACCURATE_COLLISION_WARNING;
                } else {
                    return WaterStatus.INACCURATE_SAFE_WARNING;
                }
            }

            // Only "low", "normal" and "high" reach the level switch; "unknown" and every other
            // string return an UNKNOWN variant chosen by the draft check.
            switch (depth.stateMnwMhw) {
                case "low":
                    level = WaterLevel.LOW;
                    break;
                case "normal":
                    level = WaterLevel.NORMAL;
                    break;
                case "high":
                    level = WaterLevel.HIGH;
                    break;
                case "unknown":
                default:
                    if (isValueAccurate) {
                        return WaterStatus.UNKNOWN_UNSAFE_STATE;
                    } else {
                        return WaterStatus.UNKNOWN_SAFE_WATER_LEVEL;
                    }
            }

            // Each level gives its UNSAFE variant when the draft check is true and its SAFE
            // variant otherwise, e.g. "high" with draft 120 and depth 118 gives
            // UNSAFE_HIGH_WATER_LEVEL.
            switch (level) {
                case LOW:
                    if (isValueAccurate) {
                        return WaterStatus.UNSAFE_LOW_WATER_LEVEL;
                    } else {
                        return WaterStatus.SAFE_LOW_WATER_LEVEL;
                    }
                case NORMAL:
                    if (isValueAccurate) {
                        return WaterStatus.UNSAFE_WATER_LEVEL;
                    } else {
                        return WaterStatus.SAFE_WATER_LEVEL;
                    }
                case HIGH:
                    if (isValueAccurate) {
                        return WaterStatus.UNSAFE_HIGH_WATER_LEVEL;
                    } else {
                        return WaterStatus.SAFE_HIGH_WATER_LEVEL;
                    }
                default:
                    return WaterStatus.UNKNOWN_WATER_LEVEL;
            }
        }

        /**
         * Reads only the NSW/HSW state string of the depth snapshot: "low", "normal" and "high"
         * map to a tendency, and a missing depth, a null state or any other string gives
         * UNKNOWN_WATER_LEVEL.
         */
        private WaterLevelTendency calcWaterLevelTendency(Boat.BoatInfo boatInfos) {
            PegelEvent.ValueHolder depth = pegelEvent.getValue(PegelUnit.WATER_DEPTH);
            if (depth == null || depth.stateNswHsw == null) {
                return WaterLevelTendency.UNKNOWN_WATER_LEVEL;
            }
            switch (depth.stateNswHsw) {
                case "low":
                    return WaterLevelTendency.LESSER_WATER_LEVEL;
                case "normal":
                    return WaterLevelTendency.SAME_WATER_LEVEL;
                case "high":
                    return WaterLevelTendency.HIGHER_WATER_LEVEL;
            }
            return WaterLevelTendency.UNKNOWN_WATER_LEVEL;
        }

        @Override
        public String toString() {
            // Prints status, tendency and then each ValueHolder on its own line, in HashMap
            // iteration order, which is not defined.
            return String.format("%s\n%s\n%s",waterStatus,waterLevelTendency,TextUtils.join("\n", pegelEvent.values.values()));
        }
    }

    /**
     * River the station belongs to, with short and long name as sent in JSON.
     */
    public static class Water{
        @SerializedName("shortname")
        private String shortName;

        @SerializedName("longname")
        private String longName;
    }

    /**
     * Immutable snapshot of one series' current measurement; the constructor dereferences
     * currentMeasurement, so it requires a non-null one, which parse checks first.
     */
    private static class ValueHolder{
        final PegelUnit pegelUnit;

        final String unit;

        final float value;

        final String stateMnwMhw;

        final String stateNswHsw;

        final int trend;

        private ValueHolder(TimeSeries timeSeries){
            // Same mapping parse already checked for null, so the stored unit is never null when
            // built through parse.
            this.pegelUnit = timeSeries.getType();
            this.unit = timeSeries.unit;
            this.value = timeSeries.currentMeasurement.value;
            this.stateMnwMhw = timeSeries.currentMeasurement.stateMnwMhw;
            this.stateNswHsw = timeSeries.currentMeasurement.stateNswHsw;
            this.trend = timeSeries.currentMeasurement.trend;
        }

        /**
         * Formats a localized label, the raw float and the JSON unit, e.g. value 118 with unit
         * "cm" gives "<label>: 118.0 cm".
         */
        public String getData(Context context){
            return String.format("%s: %s %s", context.getString(pegelUnit.getMessage()), value, unit);
        }

        @Override
        public String toString(){
            return String.format("%s: %s %s", pegelUnit, value, unit);
        }
    }

    /**
     * Intermediate classification of the MNW/MHW state, used only inside calcWaterStatus.
     */
    public enum WaterLevel {
        LOW,
        NORMAL,
        HIGH
    }

    /**
     * Each constant supplies the string resource id used by ValueHolder.getData as its label.
     */
    public enum PegelUnit {
        WATER_DEPTH {
            @Override
            public int getMessage() {
                return R.string.pegel_water_depth;
            }
        }, WATER_TEMPERATURE {
            @Override
            public int getMessage() {
                return R.string.pegel_water_temperature;
            }
        }, OXIGEN_CONTENT {
            @Override
            public int getMessage() {
                return R.string.pegel_oxigen_content;
            }
        }, FLOW_SPEED {
            @Override
            public int getMessage() {
                return R.string.pegel_flow_speed;
            }
        }, ACIDITY {
            @Override
            public int getMessage() {
                return R.string.pegel_acidity;
            }
        }, ELECTRICAL_CONDUCTIVITY {
            @Override
            public int getMessage() {
                return R.string.pegel_electrical_conductivity;
            }
        }, WIND_DIRECTION {
            @Override
            public int getMessage() {
                return R.string.pegel_wind_direction;
            }
        }, WIND_TEMPERATURE {
            @Override
            public int getMessage() {
                return R.string.pegel_wind_temperature;
            }
        }, WIND_SPEED {
            @Override
            public int getMessage() {
                return R.string.pegel_wind_speed;
            }
        }, CHLORID {
            @Override
            public int getMessage() {
                return R.string.pegel_chlorid;
            }
        }, PRECIPITATION {
            @Override
            public int getMessage() {
                return R.string.pegel_precipitation;
            }
        }, PRECIPITATION_INTENSITY {
            @Override
            public int getMessage() {
                return R.string.pegel_precipitation_intensity;
            }
        }, OXIDATION_POTENTIAL {
            @Override
            public int getMessage() {
                return R.string.pegel_oxidation_potential;
            }
        }, SIGHT {
            @Override
            public int getMessage() {
                return R.string.pegel_sight;
            }
        }, THROUGH_HEIGHT {
            @Override
            public int getMessage() {
                return R.string.pegel_through_height;
            }
        }, HUMIDITY {
            @Override
            public int getMessage() {
                return R.string.pegel_humidity;
            }
        }, GROUND_WATER_RAW_DATA {
            @Override
            public int getMessage() {
                return R.string.pegel_ground_water_raw_data;
            }
        }, FLOW_STRENGHT {
            @Override
            public int getMessage() {
                return R.string.pegel_flow_strenght;
            }
        };

        public abstract int getMessage();
    }

    /**
     * Each constant supplies a message resource and whether it blocks automatic routing; only
     * UNSAFE_LOW_WATER_LEVEL, UNSAFE_WATER_LEVEL and UNSAFE_HIGH_WATER_LEVEL return true, so
     * INACCURATE_COLLISION_WARNING and UNKNOWN_UNSAFE_STATE do not block.
     */
    public enum WaterStatus {
        SAFE_LOW_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_low_safe;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        },
        UNSAFE_LOW_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_low_danger;
            }

            @Override
            public boolean blocksAutoRoute() {
                return true;
            }
        },
        SAFE_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_ok_safe;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        },
        UNSAFE_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_ok_danger;
            }

            @Override
            public boolean blocksAutoRoute() {
                return true;
            }
        },
        SAFE_HIGH_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_high_safe;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        },
        UNSAFE_HIGH_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_high_danger;
            }

            @Override
            public boolean blocksAutoRoute() {
                return true;
            }
        },
        INACCURATE_SAFE_WARNING {
            @Override
            public int getMessage() {
                return R.string.waterlevel_inaccurate_safe;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        },
        INACCURATE_COLLISION_WARNING {
            @Override
            public int getMessage() {
                return R.string.waterlevel_inaccurate_danger;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        },
        UNKNOWN_UNSAFE_STATE {
            @Override
            public int getMessage() {
                return R.string.waterlevel_unknown_danger;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        },
        UNKNOWN_SAFE_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_unknown_safe;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        },
        UNKNOWN_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.waterlevel_nodata;
            }

            @Override
            public boolean blocksAutoRoute() {
                return false;
            }
        };

        public abstract int getMessage();

        public abstract boolean blocksAutoRoute();
    }


    /**
     * Each constant supplies a message and an icon resource; UNKNOWN_WATER_LEVEL shows the same
     * icon as SAME_WATER_LEVEL.
     */
    public enum WaterLevelTendency {
        LESSER_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.watertendency_low;
            }

            @Override
            public int getIconResource() {
                return R.drawable.water_tendency_low;
            }
        },
        HIGHER_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.watertendency_high;
            }

            @Override
            public int getIconResource() {
                return R.drawable.water_tendency_high;
            }
        },
        SAME_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.watertendency_normal;
            }

            @Override
            public int getIconResource() {
                return R.drawable.water_tendency_normal;
            }
        },
        UNKNOWN_WATER_LEVEL {
            @Override
            public int getMessage() {
                return R.string.watertendency_unknown;
            }

            @Override
            public int getIconResource() {
                return R.drawable.water_tendency_normal;
            }
        };

        public abstract int getMessage();

        public abstract int getIconResource();


    }

    /**
     * Built once from the deserialized coordinates, so later coordinate changes are not reflected
     * in the returned point.
     */
    public GeoPoint getGeoPoint() {
        if (this.geoPoint == null) {
            this.geoPoint = new PegelPoint(latitude, longitude,this);
        }
        return this.geoPoint;
    }

    /**
     * The first call creates the status; later calls recompute it only when a different BoatInfo
     * instance is passed, compared by reference, and otherwise return the cached verdict.
     */
    public Status getStatus(Boat.BoatInfo boatInfos) {
        if (status == null) {
            status = new Status(this, boatInfos);
        } else {
            if (boatInfo != boatInfos) {
                status.update(boatInfos);
            }
        }
        return this.status;
    }

    /**
     * Returns the cached status without computing it, or null if getStatus(BoatInfo) was never
     * called.
     */
    public Status getStatus(){
        return this.status;
    }

    public String getShortName(){
        return this.shortName;
    }

    public String getLongName(){
        return this.longName;
    }

    /**
     * Builds the values map only on the first call; later calls do nothing, even if timeSeries
     * changed. When two series map to one unit the later one replaces the earlier, e.g. "ABFLUSS"
     * followed by "ABFLUSS_ROHDATEN" keeps the raw-data reading.
     */
    public void parse() {
        if (values == null) {
            values = new HashMap<>();
            if(timeSeries != null) {
                for (TimeSeries timeSerie : timeSeries) {
                    // a series without a current value or of an unknown name has nothing to show
                    if (timeSerie.currentMeasurement == null || timeSerie.getType() == null) continue;
                    ValueHolder valueHolder = new ValueHolder(timeSerie);
                    values.put(valueHolder.pegelUnit, valueHolder);
                }
            }
        }
    }

    /**
     * Title-cases the station's long name through TextFormatter; toString returns the same text.
     */
    public String getTitle() {
        return TextFormatter.toTitleCase(longName);
    }

    /**
     * Returns a fresh map of localized display strings per unit; requires parse to have run,
     * because it iterates the values map directly.
     */
    public HashMap<PegelUnit, String> getValues(Context context){
        HashMap<PegelUnit, String> strValues = new HashMap<>();
        for (PegelUnit pegelUnit:values.keySet()){
            strValues.put(pegelUnit, values.get(pegelUnit).getData(context));
        }
        return strValues;
    }

    /**
     * False when no status has been computed yet; otherwise true only for the three WaterStatus
     * constants that block automatic routing.
     */
    public boolean isDangerous(){
        return status != null && status.getWaterStatus().blocksAutoRoute();
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns null when the station has no series of that unit; throws NullPointerException if
     * parse has not run.
     */
    private ValueHolder getValue(PegelUnit pegelUnit){
        return values.get(pegelUnit);
    }

    @Override
    public String toString() {
        return TextFormatter.toTitleCase(longName);
    }
}
