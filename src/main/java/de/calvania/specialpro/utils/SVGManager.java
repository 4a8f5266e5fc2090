/*
 * Turns a map Sign's seamark tags into the key of an SVG picture loaded from the app's "signs"
 * asset folder, and gives a rotation angle for notice signs. The singleton is created on first
 * use, and its constructor loads every non-xml asset once into a map keyed by lower-case file name
 * without ".svg". getSVG asks getSymbolName, which reads "seamark:type" and hands off to a helper
 * for each category. The helpers build a key from shape, colour or category tags, checking the map
 * in some cases to fall back to a generic shape. A key missing from the map gives null, and
 * getDefaultSVG reads the fixed "wreckd" entry.
 */
package de.calvania.specialpro.utils;

import android.text.TextUtils;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.Sign;

import java.util.LinkedHashMap;

public class SVGManager {
    /**
     * Shared instance, created by the first getInstance call; the field is public and not final.
     */
    public static SVGManager mSVGManager;
    /**
     * Picture cache keyed by lower-case asset name without ".svg", in the order the asset listing
     * returned. Only the constructor fills it; the helpers below read it to decide whether a shape
     * key has a picture.
     */
    LinkedHashMap<String, SVG> mSVG = new LinkedHashMap<String, SVG>();

    //region SVG Accessors
    public SVG getDefaultSVG() {
        // Null when no signs/wreckd asset was loaded; this is also the key the "wreck" type maps
        // to.
        return mSVG.get("wreckd");
    }
    public static SVGManager getInstance() {
        // Check-then-create without locking. The first call builds the whole cache from assets, so
        // Application.getInstance() must already return a live application.
        if (mSVGManager == null) {
            mSVGManager = new SVGManager();
        }

        return mSVGManager;
    }

    //endregion

    private SVGManager() {
        try {
            // Listing or parsing errors jump to the catch below and end loading, keeping whatever
            // entries were stored before the failure, possibly none.
            String[] list = Application.getInstance().getAssets().list("signs");
            for (String name: list) {
                // Names ending in "xml" are skipped so only picture files reach the SVG parser.
                if (name.endsWith("xml")) {
                    continue;
                }
                // A parse failure here also ends the loop, so the files listed after it are not
                // loaded.
                SVG svg = SVG.getFromAsset(Application.getInstance().getAssets(), String.format("signs/%s", name));

                // Example: "Pillar_Red.svg" is stored as "pillar_red". Lower-casing lets the
                // lower-case keys built by the helpers match file names written in any case.
                mSVG.put(name.replace(".svg", "").toLowerCase(), svg);
            }
        }
        catch (Exception exp) {
            // Errors are only printed; the manager still works with a partial or empty map, and
            // lookups then return null.
            exp.printStackTrace();
        }
    }

    /**
     * Null both when the tags map to no key and when the key has no loaded picture, so callers
     * must handle null.
     */
    public SVG getSVG(Sign sign) {
        String symbolName = getSymbolName(sign);
        if (symbolName == null) {
            return null;
        }

        // Keys built from raw tag values, such as colour suffixes, may have no asset, so the
        // lookup is guarded instead of assumed.
        if (mSVG.containsKey(symbolName)) {
            return mSVG.get(symbolName);
        }

        return null;
    }

    public int getSymbolAngle(Sign sign) {
        // Every sign type other than "notice", including a missing type, gets angle 0.
        String type = sign.getValue("seamark:type");

        if (type == null) {
            return 0;
        }

        if (type.equals("notice")) {
            // Orientation is read only for notices; an absent or empty value skips parsing and
            // returns 0.
            String angle = sign.getValue("seamark:notice:orientation");

            Log.i("sign", "el notice es " + angle);

            if (!TextUtils.isEmpty(angle)) {
                try {
                    // A value containing ";" lists several orientations and is not parsed, giving
                    // 0. A single value such as "45.7" is truncated toward zero to 45.
                    if (angle.indexOf(";") < 0) {
                        return (int) Double.parseDouble(angle);
                    }
                } catch (Exception exp) {
                    // Unparseable text such as "north" lands here and falls through to 0.
                    exp.printStackTrace();
                }
            }
        }
        return 0;
    }

    private String getSymbolName(Sign sign) {
        // A sign without "seamark:type" gets no key and so no picture.
        String type = sign.getValue("seamark:type");

        if (type == null) {
            return null;
        }

        // Order matters: the contains tests for "buoy" and "beacon" run first, so any type holding
        // either word goes to those helpers before the equals and endsWith tests are tried.
        if (type.contains("buoy")){
            return getBouy(sign);
        } else if (type.contains("beacon")){
            return getBeacon(sign);
        }
        else if (type.equals("landmark")){
            return getLandmark(sign);
        }
        else if (type.equals("light_minor")) {
            // Both light types use their type name directly as the asset key.
            return "light_minor";
        }
        else if(type.equals("light_major")){
            return "light_major";
        }
        else if (type.endsWith("harbour")){
            // Every type ending in "harbour" shares the single "marina" key.
            return "marina";
        }
        else if (type.endsWith("small_craft_facility")){
            return getSmallCraftFacility(sign);
        }
        else if(type.endsWith("mooring")){
            return getMooring(sign);
        }
        else if(type.equals("wreck")){
            // Wrecks use the same "wreckd" key that getDefaultSVG returns.
            return "wreckd";
        }
        else if(type.equals("cable_overhead")){
            return "cable";
        }
        else if (type.equals("anchorage")){
            return "anchorage";
        } else if (type.equals("notice")) {
            return getNotice(sign);
        }

        // Unrecognised types return null, so getSVG returns null for them.
        return null;
    }

    /**
     * Builds "<shape>_<colours>" keys. For example, buoy_lateral with shape "conical" and colour
     * "red;white" gives "cone_red_white". Only the shape part is checked against the cache, so
     * getSVG still returns null if that full combined key has no picture.
     */
    private String getBouy(Sign sign){
        String type = sign.getValue("seamark:type");
        String shape = "";

        // Lateral buoys rename spherical to sphere and conical to cone; spar and pillar keep their
        // names.
        if (type.equals("buoy_lateral")){
            //shape
           shape = sign.getValue("seamark:buoy_lateral:shape");
            if (shape != null && shape.equals("spherical")) {
                shape = "sphere";
            }

            if (shape != null && shape.equals("conical")) {
                shape = "cone";
            }

            if (shape != null && shape.equals("spar")) {
                shape = "spar";
            }

            if (shape != null && shape.equals("pillar")) {
                shape = "pillar";
            }

            // A missing shape tag, or any shape still without a cached picture, falls back to
            // "can".
            if (shape == null || !mSVG.containsKey(shape)) {
                shape = "can";
            }

            //color
            String color = sign.getValue("seamark:buoy_lateral:colour");
            // A ";" separated colour list becomes an underscore suffix: "green;red;green" gives
            // "_green_red_green". With no colour tag the bare shape is returned.
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }

            return shape;

        }

        // Cardinal buoys use the raw shape tag without renaming and fall back to "pillar" when it
        // is missing or has no picture.
        if (type.equals("buoy_cardinal")){
            //shape
            shape = sign.getValue("seamark:buoy_cardinal:shape");
            if (shape == null || !mSVG.containsKey(shape)) {
                shape = "pillar";
            }

            //color
            String color = sign.getValue("seamark:buoy_cardinal:colour");
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }

            return shape;

        }

        // Same shape-then-colour scheme as the cardinal case, read from the buoy_safe_water tags
        // with the same "pillar" fallback.
        if (type.equals("buoy_safe_water")){
            //shape
            shape = sign.getValue("seamark:buoy_safe_water:shape");
            if (shape == null || !mSVG.containsKey(shape)) {
                shape = "pillar";
            }

            //color
            String color = sign.getValue("seamark:buoy_safe_water:colour");
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }

            return shape;

        }

        // Same scheme again, read from the buoy_isolated_danger tags.
        if (type.equals("buoy_isolated_danger")){
            //shape
            shape = sign.getValue("seamark:buoy_isolated_danger:shape");
            if (shape == null || !mSVG.containsKey(shape)) {
                shape = "pillar";
            }

            //color
            String color = sign.getValue("seamark:buoy_isolated_danger:colour");
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }

            return shape;

        }

        // Unlike the other buoy kinds, the shape here is never looked up in the cache. An absent
        // tag becomes "pillar", spherical and conical are renamed, and any present tag is replaced
        // by "pillar" only when the cache holds no "pillar" picture.
        if (type.equals("buoy_special_purpose")){
            //shape
            shape = sign.getValue("seamark:buoy_special_purpose:shape");

            if (shape != null && !mSVG.containsKey("pillar")) {
                shape = "pillar";
            }

            if (shape != null && shape.equals("spherical")) {
                shape = "sphere";
            }

            if (shape != null && shape.equals("conical")) {
                shape = "cone";
            }

            if (shape == null) {
                shape = "pillar";
            }

            //color
            String color = sign.getValue("seamark:buoy_special_purpose:colour");
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                Log.i("sign", "Marcas blancas " + String.format("%s%s", shape, color));
                return String.format("%s%s", shape, color);
            }

            return shape;

        }

        // Any other type containing "buoy" gets no key.
        return null;

    }

    /**
     * Beacon keys follow the buoy pattern, with "beacon" as the fallback shape. A "perch" shape
     * first takes its category tag, and the result survives only if the cache has a picture under
     * that combined name.
     */
    private String getBeacon(Sign sign){
        String type = sign.getValue("seamark:type");
        String shape = "";
        //beacon_lateral
        if (type.equals("beacon_lateral")){
            //shape
            shape = sign.getValue("seamark:beacon_lateral:shape");

                // Lateral perch keys join shape and category with an underscore: "perch" with
                // category "port" gives "perch_port", kept only when that key was loaded.
                if (shape != null) {
                    if (shape.equals("perch")) {
                        String cat = sign.getValue("seamark:beacon_lateral:category");
                        if (cat != null) {
                            shape = shape + "_" + cat;
                        }
                    }
                } else {
                    shape = "beacon";
                }

            // Any shape without a picture, including a perch and category combination that was not
            // loaded, becomes "beacon" before the colour suffix is added.
            if (shape == null || !mSVG.containsKey(shape)){
                shape = "beacon";
            }
            //color
            String color = sign.getValue("seamark:beacon_lateral:colour");
            // Colour suffix works as for buoys: "red;green" adds "_red_green".
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }
            return shape;
        } else
        //beacon_cardinal
        if (type.equals("beacon_cardinal")){
            //shape
            shape = sign.getValue("seamark:beacon_cardinal:shape");
                if (shape != null) {
                    if (shape.equals("perch")) {
                        String cat = sign.getValue("seamark:beacon_cardinal:category");
                        if (cat != null) {
                            // Cardinal perch keys join shape and category with no separator:
                            // "perch" plus "north" gives "perchnorth".
                            shape =  shape + cat ;
                        }
                    }
                }
                else {
                    shape = "beacon";
                }

                // Falls back to "beacon" when the joined or raw shape has no cached picture.
                if (shape == null || !mSVG.containsKey(shape)) {
                    shape = "beacon";
                }



            //color
            String color = sign.getValue("seamark:beacon_cardinal:colour");
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }
            return shape;
        } else
        //beacon_isolated_danger
        if (type.equals("beacon_isolated_danger")){
            //shape
            shape = sign.getValue("seamark:beacon_isolated_danger:shape");
            if (shape != null) {
                if (shape.equals("perch")) {
                    String cat = sign.getValue("seamark:beacon_isolated_danger:category");
                    if (cat != null) {
                        // Isolated-danger perch keys also join without a separator, then face the
                        // same cache check below.
                        shape =  shape + cat ;
                    }
                }
            } else {
                shape = "beacon";
            }

            if (shape == null || !mSVG.containsKey(shape)) {
                shape = "beacon";
            }

            //color
            String color = sign.getValue("seamark:beacon_isolated_danger:colour");
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }
            return shape;

        } else
        //beacon_special_purpose
        if (type.equals("beacon_special_purpose")){
            //shape
            shape = sign.getValue(String.format("seamark:%s:shape", "beacon_special_purpose"));
            // Special-purpose beacons return the shape alone with no colour suffix. A shape
            // without a picture becomes "beacon", and so does "post" even when a "post" picture
            // exists.
            if (shape == null || !mSVG.containsKey(shape)) {
                shape = "beacon";
            }
            if (shape != null && shape.equals("post")) {
                shape = "beacon";
            }

            return shape;

        } else
        //beacon_special_purpose
        if (type.equals("beacon_special_purpose")){
            //shape
            shape = sign.getValue("seamark:beacon_special_purpose:shape");
                if (shape != null) {
                    if (shape.equals("perch")) {
                        String cat = sign.getValue("seamark:beacon_special_purpose:category");
                        if (cat != null) {
                            shape =  shape + cat;
                        }
                    }
                } else {
                    shape = "beacon";

                }
                if (shape == null || !mSVG.containsKey(shape)) {
                    shape = "beacon";
                }

            //color
            String color = sign.getValue("seamark:beacon_special_purpose:colour");
            if (color != null) {
                color = String.format("_%s", color.replace(";", "_"));
            }

            if (color != null){
                return String.format("%s%s", shape, color);
            }
            return shape;
        }

        // Beacon types other than the matched ones give no key.
        return null;
    }

    private String getLandmark(Sign sign){
        // A "seamark" tag equal to "lighthouse" or "landmark" takes priority over the landmark
        // category.
        String category = sign.getValue("seamark");
        if (category != null) {
            if (category.equals("lighthouse") || category.equals("landmark")) {
                return "lighthouse";
            }
        }

        // Default key, used when the category is missing or not one of the names tested below.
        String type = "light_minor";
        category = sign.getValue("seamark:landmark:category");

        if (category != null && category.equals("chimney")) {
            // Chimneys use the category itself as the key.
            return category;
        }
        if (category != null && category.equals("windmotor")) {
            type = "windmotor";
        }
        if (category != null && category.equals("mast")) {
            type = "mast";
        }
        if (category != null && category.equals("tower")) {
            // Towers map to "land_tower"; windmotor and mast keep their own names.
            type = "land_tower";
        }


        return type;
    }

    private String getSmallCraftFacility(Sign sign){
        // Takes the first non-empty category from the plain tag, then from the ":1:", ":2:" and
        // ":3:" numbered tags in that order. A facility tagged only with
        // "seamark:small_craft_facility:2:category" = "showers" ends up as "shower".
        String simbol_name = sign.getValue("seamark:small_craft_facility:category");
        if (simbol_name == null || simbol_name.isEmpty()){
            String cat = sign.getValue("seamark:small_craft_facility:1:category");
            if(cat != null){
                simbol_name = cat;
            }
        }
        if (simbol_name == null || simbol_name.isEmpty()) {
            String cat = sign.getValue("seamark:small_craft_facility:2:category");
            if (cat != null) {
                simbol_name = cat;
            }
        }
        if (simbol_name == null || simbol_name.isEmpty()) {
            String cat = sign.getValue("seamark:small_craft_facility:3:category");
            if (cat != null) {
                simbol_name = cat;
            }
        }

        // A few category words are renamed to the asset keys, for example "pump-out" to
        // "pump_out". Other categories pass through unchanged and match only if an asset of that
        // name was loaded.
        if (simbol_name != null){
            if (simbol_name.equals("fuel_station")) {simbol_name = "fuel";}
            if (simbol_name.equals("toilets")){simbol_name = "toilet";}
            if (simbol_name.equals("pump-out")){simbol_name = "pump_out";}
            if (simbol_name.equals("showers")){simbol_name = "shower";}
        }

        return simbol_name;

    }

    private String getMooring(Sign sign ){
        // Only the dolphin and post categories produce a key, the category name itself; any other
        // category, or none, gives null.
        String name = sign.getValue("seamark:mooring:category");
        if (name != null){
            if (name.equals("dolphin")){
                return name;
            }

            if (name.equals("post")) {
                return name;
            }
        }

        return null;
    }

    private String getNotice(Sign sign) {
        // Looks for a category in the plain tag, then in the ":1:" and ":2:" numbered tags; empty
        // values count as missing, and with no category the result is null.
        String category = sign.getValue("seamark:notice:category");
        if (TextUtils.isEmpty(category)) {
            category = sign.getValue("seamark:notice:1:category");
        }
        if (TextUtils.isEmpty(category)) {
            category = sign.getValue("seamark:notice:2:category");
        }

        if (TextUtils.isEmpty(category)) {
            return null;
        }

        // Each listed category maps to a fixed notice_ asset key, for example "speed_limit" to
        // "notice_b6" and "no_entry" to "notice_a1".
        switch (category) {
            case "no_entry":
                return "notice_a1";
            case "closed_area":
                return "notice_a1a";
            case "no_overtaking":
                return "notice_a2";
            case "no_convoy_overtaking":
                return "notice_a3";
            case "no_passing":
                return "notice_a4";
            case "no_convoy_passing":
                return "notice_a4_1";
            case "no_berthing":
                return "notice_a5";
            case "no_berthing_lateral_limit":
                return "notice_a5_1";
            case "no_anchoring":
                return "notice_a6";
            case "no_mooring":
                return "notice_a7";
            case "no_turning":
                return "notice_a8";
            case "no_wash":
                return "notice_a9";
            case "no_passage_left":
                return "notice_a10a";
            case "no_passage_right":
                return "notice_a10b";
            case "no_motor_craft":
                return "notice_a12";
            case "no_sport_craft":
                return "notice_a13";
            case "no_waterskiing":
                return "notice_a14";
            case "no_sailing_craft":
                return "notice_a15";
            case "no_unpowered_craft":
                return "notice_a16";
            case "no_sailboards":
                return "notice_a17";
            case "no_high_speeds":
                return "notice_a18";
            case "no_launching_beaching":
                return "notice_a19";
            case "no_waterbikes":
                return "notice_a20";
            case "move_to_left":
                return "notice_b1a";
            case "move_to_right":
                return "notice_b1b";
            case "move_to_port":
                return "notice_b2a";
            case "move_to_starboard":
                return "notice_b2b";
            case "keep_to_port":
                return "notice_b3a";
            case "keep_to_starboard":
                return "notice_b3b";

            case "cross_to_port":
                return "notice_b4a";
            case "cross_to_starboard":
                return "notice_b4b";
            case "stop":
                return "notice_b5";
            case "speed_limit":
                return "notice_b6";
            case "sound_horn":
                return "notice_b7";
            case "keep_lookout":
                return "notice_b8";
            case "give_way_junction":
                return "notice_b9a";
            case "give_way_crossing":
                return "notice_b9b";
            case "make_radio_contact":
                return "notice_b11";
            case "limited_depth":
                return "notice_c1";
            case "limited_headroom":
                return "notice_c2";
            case "limited_width":
                return "notice_c3";
            case "navigation_restrictions":
                return "notice_c4";
            case "channel_distance_left":
                return "notice_c5a";
            case "channel_distance_right":
                return "notice_c5b";
            case "channel_two_way":
                return "notice_d1a";
            case "channel_one_way":
                return "notice_d1b";
            case "opening_to_right":
                return "notice_d2a";
            case "opening_to_left":
                return "notice_d2b";
            case "proceed_to_left":
                return "notice_d3a";
            case "proceed_to_right":
                return "notice_d3b";
            case "entry_permitted":
                return "notice_e1";
            case "overhead_cable":
                return "notice_e2";
            case "weir":
                return "notice_e3";
            case "ferry_non_independent":
                return "notice_e4a";
            case "ferry_independent":
                return "notice_e4b";
            case "berthing_permitted":
                return "notice_e5";
            case "berthing_lateral_limit":
                return "notice_e5_1";
            case "berthing_lateral_limits":
                return "notice_e5_2";
            case "berthing_rafting_limit":
                return "notice_e5_3";
            case "berthing_unmarked_pushing":
                return "notice_e5_4";
            case "berthing_marked_pushing_1":
                return "notice_e5_5";
            case "berthing_marked_pushing_2":
                return "notice_e5_6";
            case "berthing_marked_pushing_3":
                return "notice_e5_7";
            case "berthing_unmarked_non_pushing":
                return "notice_e5_8";
            case "berthing_marked_non_pushing_1":
                return "notice_e5_9";
            case "berthing_marked_non_pushing_2":
                return "notice_e5_10";
            case "berthing_marked_non_pushing_3":
                return "notice_e5_11";
            case "berthing_unmarked":
                return "notice_e5_12";
            case "berthing_marked_1":
                return "notice_e5_13";
            case "berthing_marked_2":
                return "notice_e5_14";
            case "berthing_marked_3":
                return "notice_e5_15";
            case "anchoring_permitted":
                return "notice_e6";
            case "mooring_permitted":
                return "notice_e7";
            case "vehicle_loading_berth":
                return "notice_e7_1";
            case "turning_area":
                return "notice_e8";
            case "secondary_waterway_crossing":
                return "notice_e9a";
            case "secondary_waterway_right":
                return "notice_e9b";
            case "secondary_waterway_left":
                return "notice_e9c";
            case "main_waterway_right_secondary_ahead":
                return "notice_e9d";
            case "main_waterway_left_secondary_ahead":
                return "notice_e9e";
            case "main_waterway_right_secondary_left":
                return "notice_e9f";
            case "main_waterway_left_secondary_right":
                return "notice_e9g";
            case "main_waterway_right_secondary_ahead_left":
                return "notice_e9h";
            case "main_waterway_left_secondary_ahead_right":
                return "notice_e9i";
            case "main_waterway_crossing":
                return "notice_e10a";
            case "main_waterway_junction":
                return "notice_e10b";
            case "main_waterway_ahead_right":
                return "notice_e10c";
            case "main_waterway_ahead_left":
                return "notice_e10d";
            case "main_waterway_ahead_right_secondary_left":
                return "notice_e10e";
            case "main_waterway_ahead_left_secondary_right":
                return "notice_e10f";
            case "prohibition_ends":
                return "notice_e11";
            case "drinking_water":
                return "notice_e13";
            case "telephone":
                return "notice_e14";
            case "motor_craft_permitted":
                return "notice_e15";
            case "sport_craft_permitted":
                return "notice_e16";
            case "waterskiing_permitted":
                return "notice_e17";
            case "sailing_craft_permitted":
                return "notice_e18";
            case "unpowered_craft_permitted":
                return "notice_e19";
            case "sailboards_permitted":
                return "notice_e20";
            case "high_speeds_permitted":
                return "notice_e21";
            case "launching_beaching_permitted":
                return "notice_e22";
            case "radio_information":
                return "notice_e23";
            case "waterbikes_permitted":
                return "notice_e24";
            default:
                // Unlisted categories still get a picture through the generic "notice" key instead
                // of none.
                return "notice";
        }
    }

}
