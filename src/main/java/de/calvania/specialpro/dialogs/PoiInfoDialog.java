/*
 * Builds an information dialog for one GPX waypoint. The constructor converts the waypoint into a
 * feature through toFeature and FeatureUtils, then fills a custom title (name, icon, close button)
 * and a body holding coordinates, link, category, elevation, and either the plain description or a
 * list of property rows. Each property key is lowercased, checked against ignoredKeys, renamed
 * through mappedNames or reduced to its last colon segment, and de-duplicated. It then becomes
 * either an icon in one shared grid, when iconKeys knows it, or a labelled text row. The
 * lazzyLoaded flag set during loading changes which rows, units and fallbacks appear; empty fields
 * hide their container through setText, and the close button dismisses the dialog through onClick.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.components.AutoFitGridLayout;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.Reference;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.TextFormatter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Dialog subclass that is also its own click listener, so the close button in the custom title can
 * be wired with setOnClickListener(this); all content is built once, inside the constructor, and
 * nothing is rebuilt afterwards.
 */
public class PoiInfoDialog extends AlertDialog implements View.OnClickListener {

    private final static Logger log = Logger.getLogger(PoiInfoDialog.class);

    /**
     * Lookup from lowercased property keys, or their last colon segment, to the canonical names
     * that the constructor filters on, switches on and uses for icon lookups; obtained once when
     * the class loads and shared by every dialog.
     */
    private static final Map<String, String> mappedNames = FeatureUtils.mappedNames();
    /**
     * Canonical property names that never produce an icon or a row. The constructor checks this
     * set both before and after renaming, so a property is dropped whether its raw lowercased key
     * or its mapped name is listed here.
     */
    private static final Set<String> ignoredKeys = new HashSet<>();
    static {
        ignoredKeys.add("without");
        ignoredKeys.add("passage_time_number");
        ignoredKeys.add("id");
        ignoredKeys.add("uid");
        ignoredKeys.add("version");
        ignoredKeys.add("timestamp");
        ignoredKeys.add("user");
        ignoredKeys.add("leisure");
        ignoredKeys.add("obstacle");
        ignoredKeys.add("source");
    }

    /**
     * Names left out of the text rows when lazzyLoaded is false. When lazzyLoaded is true they are
     * shown like any other property. They can still appear as icons either way, because the icon
     * check runs before this set is consulted.
     */
    private static final Set<String> skippedKeys = new HashSet<>();
    static {
        skippedKeys.add("name");
        skippedKeys.add("type");
        skippedKeys.add("maxsideheight");
        skippedKeys.add("sign");
        skippedKeys.add("maxheight_referencelevel");
    }

    /**
     * Property key to drawable resource for the icon grid. The constructor tries the unmodified
     * property key first and then the mapped name, so this map holds code-style keys, prefixed
     * keys and bare names side by side, with many keys sharing one drawable. A second put with an
     * existing key replaces the earlier value. The initial capacity only sizes the table and
     * limits nothing.
     */
    private static final Map<String, Integer> iconKeys = new HashMap<>(350);
    static {
        // Keys of the form icom-NN map onto the drawable carrying the same number, from 01 through
        // 107.
        iconKeys.put("icom-01", R.drawable.pianc_01);
        iconKeys.put("icom-02", R.drawable.pianc_02);
        iconKeys.put("icom-03", R.drawable.pianc_03);
        iconKeys.put("icom-04", R.drawable.pianc_04);
        iconKeys.put("icom-05", R.drawable.pianc_05);
        iconKeys.put("icom-06", R.drawable.pianc_06);
        iconKeys.put("icom-07", R.drawable.pianc_07);
        iconKeys.put("icom-08", R.drawable.pianc_08);
        iconKeys.put("icom-09", R.drawable.pianc_09);
        iconKeys.put("icom-10", R.drawable.pianc_10);
        iconKeys.put("icom-11", R.drawable.pianc_11);
        iconKeys.put("icom-12", R.drawable.pianc_12);
        iconKeys.put("icom-13", R.drawable.pianc_13);
        iconKeys.put("icom-14", R.drawable.pianc_14);
        iconKeys.put("icom-15", R.drawable.pianc_15);
        iconKeys.put("icom-16", R.drawable.pianc_16);
        iconKeys.put("icom-17", R.drawable.pianc_17);
        iconKeys.put("icom-18", R.drawable.pianc_18);
        iconKeys.put("icom-19", R.drawable.pianc_19);
        iconKeys.put("icom-20", R.drawable.pianc_20);
        iconKeys.put("icom-21", R.drawable.pianc_21);
        iconKeys.put("icom-22", R.drawable.pianc_22);
        iconKeys.put("icom-23", R.drawable.pianc_23);
        iconKeys.put("icom-24", R.drawable.pianc_24);
        iconKeys.put("icom-25", R.drawable.pianc_25);
        iconKeys.put("icom-26", R.drawable.pianc_26);
        iconKeys.put("icom-27", R.drawable.pianc_27);
        iconKeys.put("icom-28", R.drawable.pianc_28);
        iconKeys.put("icom-29", R.drawable.pianc_29);
        iconKeys.put("icom-30", R.drawable.pianc_30);
        iconKeys.put("icom-31", R.drawable.pianc_31); // Wasser
        iconKeys.put("icom-32", R.drawable.pianc_32); // Telefon
        iconKeys.put("icom-33", R.drawable.pianc_33); // Diesel
        iconKeys.put("icom-34", R.drawable.pianc_34); // Gas
        iconKeys.put("icom-35", R.drawable.pianc_35); // 220 V
        iconKeys.put("icom-36", R.drawable.pianc_36); // Cahge
        iconKeys.put("icom-37", R.drawable.pianc_37); // Showers
        iconKeys.put("icom-38", R.drawable.pianc_38); // Feuerlöscher
        iconKeys.put("icom-39", R.drawable.pianc_39); // Lifesaever
        iconKeys.put("icom-40", R.drawable.pianc_40); // klo
        iconKeys.put("icom-41", R.drawable.pianc_41); // herren
        iconKeys.put("icom-42", R.drawable.pianc_42); // damen
        iconKeys.put("icom-43", R.drawable.pianc_43); // müll
        iconKeys.put("icom-44", R.drawable.pianc_44); // feste Abfälle
        iconKeys.put("icom-45", R.drawable.pianc_45); // Abwasser
        iconKeys.put("icom-46", R.drawable.pianc_46); // Chemikalien
        iconKeys.put("icom-47", R.drawable.pianc_47); // alteoel
        iconKeys.put("icom-48", R.drawable.pianc_48); // Unterkunft
        iconKeys.put("icom-49", R.drawable.pianc_49); // restaurant
        iconKeys.put("icom-50", R.drawable.pianc_50); // kaffee
        iconKeys.put("icom-51", R.drawable.pianc_51); // bar
        iconKeys.put("icom-52", R.drawable.pianc_52); // picknick
        iconKeys.put("icom-53", R.drawable.pianc_53); // Ausflugsziel
        iconKeys.put("icom-54", R.drawable.pianc_54); // camping
        iconKeys.put("icom-55", R.drawable.pianc_55); // caravan
        iconKeys.put("icom-56", R.drawable.pianc_56); // parkplatz
        iconKeys.put("icom-57", R.drawable.pianc_57); // hafenmeister
        iconKeys.put("icom-58", R.drawable.pianc_58); // zoll
        iconKeys.put("icom-59", R.drawable.pianc_59); // yachtclub
        iconKeys.put("icom-60", R.drawable.pianc_60); // vermitung
        iconKeys.put("icom-61", R.drawable.pianc_61); // vermitung
        iconKeys.put("icom-62", R.drawable.pianc_62); // vermitung
        iconKeys.put("icom-63", R.drawable.pianc_63); // lager
        iconKeys.put("icom-64", R.drawable.pianc_64); // lager
        iconKeys.put("icom-65", R.drawable.pianc_65); // lager
        iconKeys.put("icom-66", R.drawable.pianc_66); // reparatur
        iconKeys.put("icom-67", R.drawable.pianc_67); // Werft
        iconKeys.put("icom-68", R.drawable.pianc_68); // boathoist
        iconKeys.put("icom-69", R.drawable.pianc_69); // lift
        iconKeys.put("icom-70", R.drawable.pianc_70); // chandler
        iconKeys.put("icom-71", R.drawable.pianc_71); // segelmacher
        iconKeys.put("icom-72", R.drawable.pianc_72); // disabled
        iconKeys.put("icom-73", R.drawable.pianc_73); // first aid
        iconKeys.put("icom-74", R.drawable.pianc_74); // post
        iconKeys.put("icom-75", R.drawable.pianc_75); // bank
        iconKeys.put("icom-76", R.drawable.pianc_76); // foodshop
        iconKeys.put("icom-77", R.drawable.pianc_77); // kiosk
        iconKeys.put("icom-78", R.drawable.pianc_78); // reinigung
        iconKeys.put("icom-79", R.drawable.pianc_79); // freezer
        iconKeys.put("icom-80", R.drawable.pianc_80); // sauna
        iconKeys.put("icom-81", R.drawable.pianc_81); // pool
        iconKeys.put("icom-82", R.drawable.pianc_82); // beach
        iconKeys.put("icom-83", R.drawable.pianc_83); // playground
        iconKeys.put("icom-84", R.drawable.pianc_84); // golf
        iconKeys.put("icom-85", R.drawable.pianc_85); // fishing
        iconKeys.put("icom-86", R.drawable.pianc_86); // dive
        iconKeys.put("icom-87", R.drawable.pianc_87); // casino
        iconKeys.put("icom-88", R.drawable.pianc_88);
        iconKeys.put("icom-89", R.drawable.pianc_89);
        iconKeys.put("icom-90", R.drawable.pianc_90);

        iconKeys.put("icom-91", R.drawable.pianc_91);
        iconKeys.put("icom-92", R.drawable.pianc_92);
        iconKeys.put("icom-93", R.drawable.pianc_93);
        iconKeys.put("icom-94", R.drawable.pianc_94);
        iconKeys.put("icom-95", R.drawable.pianc_95);
        iconKeys.put("icom-96", R.drawable.pianc_96);
        iconKeys.put("icom-97", R.drawable.pianc_97);
        iconKeys.put("icom-98", R.drawable.pianc_98);
        iconKeys.put("icom-99", R.drawable.pianc_99);
        iconKeys.put("icom-100", R.drawable.pianc_100);
        iconKeys.put("icom-101", R.drawable.pianc_101);
        iconKeys.put("icom-102", R.drawable.pianc_102);
        iconKeys.put("icom-103", R.drawable.pianc_103);
        iconKeys.put("icom-104", R.drawable.pianc_104);
        iconKeys.put("icom-105", R.drawable.pianc_105);
        iconKeys.put("icom-106", R.drawable.pianc_106);
        iconKeys.put("icom-107", R.drawable.pianc_107);

        // Prefixed keys keep their colon, so they can only match through the lookup on the
        // original property key, and only when that key has exactly this lowercase spelling; the
        // mapped name has everything up to its last colon removed unless mappedNames returns a
        // prefixed name.
        iconKeys.put("harbour:marina", R.drawable.pianc_01);
        iconKeys.put("harbour:hafen", R.drawable.pianc_01);
        iconKeys.put("ais:harbour", R.drawable.pianc_01);

        iconKeys.put("uis:altcable", R.drawable.pianc_02);
        iconKeys.put("uis:weir", R.drawable.pianc_03);
        iconKeys.put("uis:weiralt", R.drawable.pianc_04);
        iconKeys.put("uis:lock", R.drawable.pianc_05);
        iconKeys.put("uis:lock2", R.drawable.pianc_06);
        iconKeys.put("uis:tunnel", R.drawable.pianc_07);
        iconKeys.put("uis:movbridge", R.drawable.pianc_08);
        iconKeys.put("uis:ferry", R.drawable.pianc_09);
        iconKeys.put("uis:park", R.drawable.pianc_10);
        iconKeys.put("uis:anchor", R.drawable.pianc_11);

        iconKeys.put("harbour:visitor_berth", R.drawable.pianc_12);
        iconKeys.put("harbour:mooring", R.drawable.pianc_13);
        iconKeys.put("uis:turn", R.drawable.pianc_14);
        iconKeys.put("harbour:slipway", R.drawable.pianc_15);
        iconKeys.put("uis:vhf", R.drawable.pianc_16);
        iconKeys.put("uis:motorboat", R.drawable.pianc_17);
        iconKeys.put("uis:waterski", R.drawable.pianc_18);
        iconKeys.put("uis:sail", R.drawable.pianc_19);
        iconKeys.put("uis:sail2", R.drawable.pianc_20);
        iconKeys.put("uis:muscle", R.drawable.pianc_21);
        iconKeys.put("uis:wind", R.drawable.pianc_22);
        iconKeys.put("uis:speedboat", R.drawable.pianc_23);
        iconKeys.put("uis:scooter", R.drawable.pianc_24);
        iconKeys.put("uis:inflate", R.drawable.pianc_25);
        iconKeys.put("uis:inflate2", R.drawable.pianc_26);

        iconKeys.put("harbour:water-tap", R.drawable.pianc_31); // Wasser
        iconKeys.put("harbour:telephone", R.drawable.pianc_32); // Telefon
        iconKeys.put("harbour:fuel_station", R.drawable.pianc_33); // Diesel
        iconKeys.put("harbour:bottle-gas", R.drawable.pianc_34); // Gas
        iconKeys.put("harbour:electicity", R.drawable.pianc_35); // 220 V
        iconKeys.put("harbour:electricity", R.drawable.pianc_35); // 220 V
        iconKeys.put("harbour:cahge", R.drawable.pianc_36); // Cahge
        iconKeys.put("harbour:cage", R.drawable.pianc_36); // Cahge
        iconKeys.put("harbour:shower", R.drawable.pianc_37); // Showers
        iconKeys.put("harbour:showers", R.drawable.pianc_37); // Showers
        iconKeys.put("harbour:firel", R.drawable.pianc_38); // Feuerlöscher
        iconKeys.put("harbour:livesave", R.drawable.pianc_39); // Lifesaever
        iconKeys.put("harbour:lifesave", R.drawable.pianc_39); // Lifesaever
        iconKeys.put("harbour:lifesaver", R.drawable.pianc_39); // Lifesaever
        iconKeys.put("harbour:toilets", R.drawable.pianc_40); // klo
        iconKeys.put("uis:gents", R.drawable.pianc_41); // herren
        iconKeys.put("uis:ladies", R.drawable.pianc_42); // damen
        iconKeys.put("harbour:refuse_bin", R.drawable.pianc_43); // müll
        iconKeys.put("harbour:wasteout", R.drawable.pianc_44); // feste Abfälle
        iconKeys.put("harbour:pump-out", R.drawable.pianc_45); // Abwasser
        iconKeys.put("harbour:chemical", R.drawable.pianc_46); // Chemikalien
        iconKeys.put("harbour:oldoil", R.drawable.pianc_47); // alteoel
        iconKeys.put("uis:hotel", R.drawable.pianc_48); // Unterkunft
        iconKeys.put("uis:retaurant", R.drawable.pianc_49); // restaurant
        iconKeys.put("uis:restaurant", R.drawable.pianc_49); // restaurant
        iconKeys.put("uis:cafe", R.drawable.pianc_50); // kaffee
        iconKeys.put("uis:bar", R.drawable.pianc_51); // bar
        iconKeys.put("uis:picknick", R.drawable.pianc_52); // picknick
        iconKeys.put("uis:picnic", R.drawable.pianc_52); // picknick
        iconKeys.put("uis:recreation", R.drawable.pianc_53); // Ausflugsziel
        iconKeys.put("uis:camping", R.drawable.pianc_54); // camping
        iconKeys.put("uis:caravan", R.drawable.pianc_55); // caravan
        iconKeys.put("harbour:car_park", R.drawable.pianc_56); // parkplatz
        iconKeys.put("harbour_master", R.drawable.pianc_57); // hafenmeister
        iconKeys.put("uiz:zoll", R.drawable.pianc_58); // zoll
        iconKeys.put("uiz:yachtclub", R.drawable.pianc_59); // yachtclub
        iconKeys.put("uiz:hire", R.drawable.pianc_60); // vermitung
        iconKeys.put("uiz:hire2", R.drawable.pianc_61); // vermitung
        iconKeys.put("uiz:hire3", R.drawable.pianc_62); // vermitung
        iconKeys.put("harbour:storage", R.drawable.pianc_63); // lager
        iconKeys.put("harbour:storage2", R.drawable.pianc_64); // lager
        iconKeys.put("harbour:storage3", R.drawable.pianc_65); // lager
        iconKeys.put("harbour:repair", R.drawable.pianc_66); // reparatur
        iconKeys.put("harbour:boatyard", R.drawable.pianc_67); // Werft
        iconKeys.put("harbour:boat_hoist", R.drawable.pianc_68); // boathoist
        iconKeys.put("harbour:lift", R.drawable.pianc_69); // lift
        iconKeys.put("harbour:chandler", R.drawable.pianc_70); // chandler
        iconKeys.put("harbour:sailmaker", R.drawable.pianc_71); // segelmacher
        iconKeys.put("harbour:disabled1", R.drawable.pianc_72); // disabled
        iconKeys.put("ais:firstaid", R.drawable.pianc_73); // first aid
        iconKeys.put("ais:post", R.drawable.pianc_74); // post
        iconKeys.put("ais:banketerminal", R.drawable.pianc_75); // bank
        iconKeys.put("ais:bankterminal", R.drawable.pianc_75); // bank
        iconKeys.put("ais:foodshop", R.drawable.pianc_76); // foodshop
        iconKeys.put("ais:kiosk", R.drawable.pianc_77); // kiosk
        iconKeys.put("harbour:laundrette", R.drawable.pianc_78); // reinigung
        iconKeys.put("harbour:freezer", R.drawable.pianc_79); // freezer
        iconKeys.put("harbour:sauna", R.drawable.pianc_80); // sauna
        iconKeys.put("ais:pool", R.drawable.pianc_81); // pool
        iconKeys.put("ais:deach", R.drawable.pianc_82); // beach
        iconKeys.put("ais:beach", R.drawable.pianc_82); // beach
        iconKeys.put("ais:playground", R.drawable.pianc_83); // playground
        iconKeys.put("ais:golf", R.drawable.pianc_84); // golf
        iconKeys.put("ais:fishing", R.drawable.pianc_85); // fishing

        iconKeys.put("ais:info1", R.drawable.pianc_91);
        iconKeys.put("ais:museum", R.drawable.pianc_92);
        iconKeys.put("ais:viewingpoint", R.drawable.pianc_93);
        iconKeys.put("ais:monument", R.drawable.pianc_94);
        iconKeys.put("ais:archaeology", R.drawable.pianc_95);
        iconKeys.put("ais:wwmonul", R.drawable.pianc_96);
        iconKeys.put("ais:castle", R.drawable.pianc_97);
        iconKeys.put("ais:historic", R.drawable.pianc_98);
        iconKeys.put("ais:handwerk", R.drawable.pianc_99);
        iconKeys.put("ais:publigarden", R.drawable.pianc_100);
        iconKeys.put("ais:publicgarden", R.drawable.pianc_100);
        iconKeys.put("ais:park", R.drawable.pianc_101);
        iconKeys.put("ais:zoo", R.drawable.pianc_102);
        iconKeys.put("ais:narutrel", R.drawable.pianc_103);
        iconKeys.put("ais:wildpark", R.drawable.pianc_104);
        iconKeys.put("ais:birds", R.drawable.pianc_105);
        iconKeys.put("ais:wandern", R.drawable.pianc_106);
        iconKeys.put("ais:internet", R.drawable.pianc_107);

        // Simplify names
        iconKeys.put("marina", R.drawable.pianc_01);
        // Bare names let the second lookup succeed after stripping: assuming mappedNames holds
        // neither form, a key such as seamark:showers reduces to showers and still finds pianc_37.
        iconKeys.put("hafen", R.drawable.pianc_01);
        iconKeys.put("harbour", R.drawable.pianc_01);

        iconKeys.put("altcable", R.drawable.pianc_02);
        iconKeys.put("weir", R.drawable.pianc_03);
        iconKeys.put("weiralt", R.drawable.pianc_04);
        iconKeys.put("lock", R.drawable.pianc_05);
        iconKeys.put("lock2", R.drawable.pianc_06);
        iconKeys.put("tunnel", R.drawable.pianc_07);
        iconKeys.put("movbridge", R.drawable.pianc_08);
        iconKeys.put("ferry", R.drawable.pianc_09);
        iconKeys.put("park", R.drawable.pianc_10);
        iconKeys.put("anchor", R.drawable.pianc_11);

        iconKeys.put("visitor_berth", R.drawable.pianc_12);
        iconKeys.put("mooring", R.drawable.pianc_13);
        iconKeys.put("turn", R.drawable.pianc_14);
        iconKeys.put("slipway", R.drawable.pianc_15);
        iconKeys.put("motorboat", R.drawable.pianc_17);
        iconKeys.put("waterski", R.drawable.pianc_18);
        iconKeys.put("sail", R.drawable.pianc_19);
        iconKeys.put("sail2", R.drawable.pianc_20);
        iconKeys.put("muscle", R.drawable.pianc_21);
        iconKeys.put("wind", R.drawable.pianc_22);
        iconKeys.put("speedboat", R.drawable.pianc_23);
        iconKeys.put("scooter", R.drawable.pianc_24);
        iconKeys.put("inflate", R.drawable.pianc_25);
        iconKeys.put("inflate2", R.drawable.pianc_26);

        iconKeys.put("water-tap", R.drawable.pianc_31); // Wasser
        iconKeys.put("telephone", R.drawable.pianc_32); // Telefon
        iconKeys.put("fuel_station", R.drawable.pianc_33); // Diesel
        iconKeys.put("bottle-gas", R.drawable.pianc_34); // Gas
        iconKeys.put("electicity", R.drawable.pianc_35); // 220 V
        iconKeys.put("electricity", R.drawable.pianc_35); // 220 V
        iconKeys.put("cahge", R.drawable.pianc_36); // Cahge
        iconKeys.put("cage", R.drawable.pianc_36); // Cahge
        iconKeys.put("shower", R.drawable.pianc_37); // Showers
        iconKeys.put("showers", R.drawable.pianc_37); // Showers
        iconKeys.put("firel", R.drawable.pianc_38); // Feuerlöscher
        iconKeys.put("livesave", R.drawable.pianc_39); // Lifesaever
        iconKeys.put("lifesave", R.drawable.pianc_39); // Lifesaever
        iconKeys.put("lifesaver", R.drawable.pianc_39); // Lifesaever
        iconKeys.put("toilets", R.drawable.pianc_40); // klo
        iconKeys.put("gents", R.drawable.pianc_41); // herren
        iconKeys.put("ladies", R.drawable.pianc_42); // damen
        iconKeys.put("refuse_bin", R.drawable.pianc_43); // müll
        iconKeys.put("wasteout", R.drawable.pianc_44); // feste Abfälle
        iconKeys.put("pump-out", R.drawable.pianc_45); // Abwasser
        iconKeys.put("chemical", R.drawable.pianc_46); // Chemikalien
        iconKeys.put("oldoil", R.drawable.pianc_47); // alteoel
        iconKeys.put("hotel", R.drawable.pianc_48); // Unterkunft
        iconKeys.put("retaurant", R.drawable.pianc_49); // restaurant
        iconKeys.put("restaurant", R.drawable.pianc_49); // restaurant
        iconKeys.put("cafe", R.drawable.pianc_50); // kaffee
        iconKeys.put("bar", R.drawable.pianc_51); // bar
        iconKeys.put("picknick", R.drawable.pianc_52); // picknick
        iconKeys.put("picnic", R.drawable.pianc_52); // picknick
        iconKeys.put("recreation", R.drawable.pianc_53); // Ausflugsziel
        iconKeys.put("camping", R.drawable.pianc_54); // camping
        iconKeys.put("caravan", R.drawable.pianc_55); // caravan
        iconKeys.put("car_park", R.drawable.pianc_56); // parkplatz
        iconKeys.put("zoll", R.drawable.pianc_58); // zoll
        iconKeys.put("yachtclub", R.drawable.pianc_59); // yachtclub
        iconKeys.put("hire", R.drawable.pianc_60); // vermitung
        iconKeys.put("hire2", R.drawable.pianc_61); // vermitung
        iconKeys.put("hire3", R.drawable.pianc_62); // vermitung
        iconKeys.put("storage", R.drawable.pianc_63); // lager
        iconKeys.put("storage2", R.drawable.pianc_64); // lager
        iconKeys.put("storage3", R.drawable.pianc_65); // lager
        iconKeys.put("repair", R.drawable.pianc_66); // reparatur
        iconKeys.put("boatyard", R.drawable.pianc_67); // Werft
        iconKeys.put("boat_hoist", R.drawable.pianc_68); // boathoist
        iconKeys.put("lift", R.drawable.pianc_69); // lift
        iconKeys.put("chandler", R.drawable.pianc_70); // chandler
        iconKeys.put("sailmaker", R.drawable.pianc_71); // segelmacher
        iconKeys.put("disabled1", R.drawable.pianc_72); // disabled
        iconKeys.put("firstaid", R.drawable.pianc_73); // first aid
        iconKeys.put("post", R.drawable.pianc_74); // post
        iconKeys.put("banketerminal", R.drawable.pianc_75); // bank
        iconKeys.put("foodshop", R.drawable.pianc_76); // foodshop
        iconKeys.put("kiosk", R.drawable.pianc_77); // kiosk
        iconKeys.put("laundrette", R.drawable.pianc_78); // reinigung
        iconKeys.put("freezer", R.drawable.pianc_79); // freezer
        iconKeys.put("sauna", R.drawable.pianc_80); // sauna
        iconKeys.put("pool", R.drawable.pianc_81); // pool
        iconKeys.put("deach", R.drawable.pianc_82); // beach
        iconKeys.put("beach", R.drawable.pianc_82); // beach
        iconKeys.put("playground", R.drawable.pianc_83); // playground
        iconKeys.put("golf", R.drawable.pianc_84); // golf
        iconKeys.put("fishing", R.drawable.pianc_85); // fishing

        iconKeys.put("info1", R.drawable.pianc_91);
        iconKeys.put("museum", R.drawable.pianc_92);
        iconKeys.put("viewingpoint", R.drawable.pianc_93);
        iconKeys.put("monument", R.drawable.pianc_94);
        iconKeys.put("archaeology", R.drawable.pianc_95);
        iconKeys.put("wwmonul", R.drawable.pianc_96);
        iconKeys.put("castle", R.drawable.pianc_97);
        iconKeys.put("historic", R.drawable.pianc_98);
        iconKeys.put("handwerk", R.drawable.pianc_99);
        iconKeys.put("publigarden", R.drawable.pianc_100);
        iconKeys.put("publicgarden", R.drawable.pianc_100);
        iconKeys.put("zoo", R.drawable.pianc_102);
        iconKeys.put("narutrel", R.drawable.pianc_103);
        iconKeys.put("nature", R.drawable.pianc_103);
        iconKeys.put("wildpark", R.drawable.pianc_104);
        iconKeys.put("birds", R.drawable.pianc_105);
        iconKeys.put("wandern", R.drawable.pianc_106);
        iconKeys.put("internet", R.drawable.pianc_107);

        // The fishing:... keys contain colons, so like the prefixed block they are reached through
        // the original key; by the mapped route they would reduce to a last segment such as both
        // or customers, which this map does not hold, unless mappedNames renames them.
        iconKeys.put("washing_machine", R.drawable.pianc_78);
        iconKeys.put("drinking_water", R.drawable.pianc_31);
        iconKeys.put("wheelchair", R.drawable.pianc_72);
        iconKeys.put("fishing:both", R.drawable.pianc_85);
        iconKeys.put("fishing:left", R.drawable.pianc_85);
        iconKeys.put("fishing:right", R.drawable.pianc_85);
        iconKeys.put("fishing:condition:both:customers", R.drawable.pianc_85);
        iconKeys.put("fishing:condition:both", R.drawable.pianc_85);
        iconKeys.put("fishing:condition:left:customers", R.drawable.pianc_85);
        iconKeys.put("fishing:condition:left", R.drawable.pianc_85);
        iconKeys.put("fishing:condition:right:customers", R.drawable.pianc_85);
        iconKeys.put("fishing:condition:right", R.drawable.pianc_85);
        iconKeys.put("doctor", R.drawable.pianc_73);
        iconKeys.put("emergency_telephone", R.drawable.pianc_32); // telephone
        iconKeys.put("provisions", R.drawable.pianc_76); // shop
        iconKeys.put("visitors_mooring", R.drawable.pianc_13);
        iconKeys.put("water_tap", R.drawable.pianc_31);
    }

    /**
     * Writes text into a field, or hides the field's parent view when the text is null or empty,
     * so a label and its value laid out together vanish as one. This needs each TextView to sit
     * inside its own container; the method never restores visibility once a parent is hidden.
     */
    private void setText(TextView view, String description) {
        if (TextUtils.isEmpty(description)) {
            ((View)view.getParent()).setVisibility(View.GONE);
        } else {
            view.setText(description);
        }
    }

    /**
     * Builds the whole dialog in one pass and attaches title and body at the end, so the dialog is
     * ready to show on return. As a side effect it may set the name on the passed waypoint.
     */
    public PoiInfoDialog(Context context, GPXWayPoint wayPoint) {
        super(context);
        // Both layouts are inflated without a parent because they are handed to the dialog later,
        // as custom title and view.
        View parent = getLayoutInflater().inflate(R.layout.poi_emergent_information, null, false);
        View title = getLayoutInflater().inflate(R.layout.poi_icon_emergent_title, null, false);
        Feature feature = null;

        // Stays true when toFeature returns null or throws, and when it returns an object that
        // already is a Feature; it becomes false only for a Reference of another type. When false,
        // skippedKeys are honoured, size values get units, properties without a translation are
        // dropped and the raw type string is not used as a category.
        boolean lazzyLoaded = true;
        try {
            Reference reference = wayPoint.toFeature();

            if (reference != null) {
                lazzyLoaded = reference instanceof Feature;
                log.debug("Lazy load for: %s", wayPoint.getDescription());
                // The loaded feature may still be null, in which case the plain waypoint
                // description is shown further down instead of property rows.
                feature = FeatureUtils.loadReferenceIfNotLoaded(reference);
                log.debug("Parsed: %s", feature);
                // Only an empty name is replaced, and the change is made on the caller's waypoint
                // object, not just on the title shown here.
                if (TextUtils.isEmpty(wayPoint.getName()) && feature != null) {
                    wayPoint.setName(FeatureUtils.getSingleName(feature));
                }
            }
        } catch (Throwable error) {
            // Any Throwable, Errors included, is logged and the dialog is still built; whatever
            // feature was assigned before the failure is kept, and if none was, the plain
            // description path is used.
            log.error(error, "Error parsing " + wayPoint.getDescription());
        }

        // The title text takes the waypoint name after the possible fill-in above, so a name
        // derived from the feature shows here.
        TextView txtTitle = title.findViewById(R.id.title);
        txtTitle.setText(wayPoint.getName());
        txtTitle.setSelected(true); // Set focus for marquee

        ((ImageView)title.findViewById(R.id.icon)).setImageResource(wayPoint.getIconResource());
        title.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        // This is the only view given this listener; onClick tells views apart by id.
        title.findViewById(R.id.btnClose).setOnClickListener(this);

        // String.valueOf never yields an empty string, so the latitude and longitude rows are
        // always filled and never hidden by setText.
        setText((TextView)parent.findViewById(R.id.latitude), String.valueOf(wayPoint.getLatitude()));
        setText((TextView)parent.findViewById(R.id.longitude), String.valueOf(wayPoint.getLongitude()));
        setText((TextView)parent.findViewById(R.id.link), wayPoint.getLink());

        // Exactly one of the two content forms is used: the free-text description when no feature
        // was obtained, otherwise the description field is hidden and the feature's properties
        // supply the rows.
        if (feature == null) {
            setText((TextView) parent.findViewById(R.id.description), wayPoint.getDescription());
        } else {
            setText((TextView) parent.findViewById(R.id.description), null);

            // Text rows are appended to this container in the iteration order of the feature's
            // properties map, so their order follows that map's implementation.
            ViewGroup rows = parent.findViewById(R.id.scrollView);

            // parsedProperties makes the first entry that reaches a given mapped name win;
            // parsedImages makes each drawable appear at most once in the icon grid.
            Set<String> parsedProperties = new HashSet<>();
            Set<Integer> parsedImages = new HashSet<>();

            // The icon row and its grid are created on the first icon only, so a feature without
            // icons adds no empty row.
            View rowImages = null;
            AutoFitGridLayout cnt = null;

            for (Map.Entry<String, String> entry : feature.getProperties().entrySet()) {
                // Lowercasing makes the renaming and filtering ignore key case, while the bridge
                // check and the first icon lookup below still use the original key.
                String property = entry.getKey().toLowerCase();

                String mappedProperty = property;

                // Special case keyed on the exact original key and value. Example:
                // seamark:bridge:category=opening becomes movbridge, which holds no colon; unless
                // mappedNames renames it, the raw-key icon lookup misses and movbridge finds
                // pianc_08. Other bridge categories keep the lowercased key and take the normal
                // route.
                if ("seamark:bridge:category".equals(entry.getKey()) && "opening".equals(entry.getValue())) {
                    mappedProperty = "movbridge";
                }

                if (ignoredKeys.contains(mappedProperty)) {
                    continue;
                }

                // The full key is tried first; otherwise the text after the last colon is taken
                // and mapped again when possible. Example: seamark:bridge:clearance_height with no
                // entry of its own becomes clearance_height. With idx > 0 a key with no colon, or
                // one only at the start, stays whole, while a key ending in a colon reduces to an
                // empty name.
                if (mappedNames.containsKey(mappedProperty)) {
                    mappedProperty = mappedNames.get(mappedProperty);
                } else {
                    int idx = mappedProperty.lastIndexOf(":");
                    if (idx > 0) {
                        mappedProperty = mappedProperty.substring(idx + 1, mappedProperty.length());
                        if (mappedNames.containsKey(mappedProperty)) {
                            mappedProperty = mappedNames.get(mappedProperty);
                        }
                    }
                }

                // Catches names that become ignored only after renaming or stripping, such as
                // seamark:source reducing to source.
                if (ignoredKeys.contains(mappedProperty)) {
                    continue;
                }

                if (parsedProperties.contains(mappedProperty)) {
                    continue;
                }

                // The name is marked before the icon checks, so a property whose icon is skipped
                // for a duplicate drawable or a "no" value still blocks later entries that reach
                // the same name.
                parsedProperties.add(mappedProperty);

                // The original-case key wins over the mapped name, so a prefixed iconKeys entry
                // can pick a different drawable than the bare name would.
                Integer iconResource = iconKeys.get(entry.getKey());
                if (iconResource == null) iconResource = iconKeys.get(mappedProperty);
                if (iconResource != null) {
                    // A value of "no" drops the property completely, with no icon and no text row,
                    // and its drawable is not recorded, so another property with the same drawable
                    // and a different value can still show it.
                    if (parsedImages.contains(iconResource) || "no".equals(entry.getValue())) {
                        // Never add the same icon twice
                        continue;
                    }
                    parsedImages.add(iconResource);
                    if (rowImages == null) {
                        rowImages = getLayoutInflater().inflate(R.layout.row_poi_images, rows, false);
                    }
                    if (cnt == null) {
                        // The grid is looked up once inside the icon row and reused for every
                        // later icon.
                        cnt = rowImages.findViewById(R.id.content);
                    }

                    // Each icon gets the grid's own item width and height, so all icons take the
                    // same cell size chosen by AutoFitGridLayout.
                    ImageView imageView = new ImageView(context);
                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                    layoutParams.width = cnt.getItemWidth();
                    layoutParams.height = cnt.getItemHeight();
                    imageView.setLayoutParams(layoutParams);
                    imageView.setImageResource(iconResource);
                    cnt.addView(imageView);

                    // A property with a known icon never becomes a text row, whatever its value.
                    continue;
                }

                // When lazzyLoaded is true every remaining name reaches the switch, skippedKeys
                // included; when false the names in skippedKeys are left out.
                if (lazzyLoaded || !skippedKeys.contains(mappedProperty)) {
                    String mappedTranslation = null;
                    String mappedValue = null; // null stands for entry.getValue()

                    // Picks a localized label per canonical name; some names share a label, such
                    // as category and bridge_category, or distance and waterway_distance.
                    switch (mappedProperty) {
                        case "maxspeed":
                            mappedTranslation = context.getString(R.string.label_maxspeed);
                            break;
                        case "maxheight":
                            mappedTranslation = context.getString(R.string.label_maxheight);
                            // Size values go through FeatureUtils.getValueWithUnit only when
                            // lazzyLoaded is false; when it is true the raw value is shown, since
                            // mappedValue stays null and falls back below.
                            if (!lazzyLoaded) mappedValue = FeatureUtils.getValueWithUnit(entry.getValue());
                            break;
                        case "maxlength":
                            mappedTranslation = context.getString(R.string.label_maxlength);
                            if (!lazzyLoaded) mappedValue = FeatureUtils.getValueWithUnit(entry.getValue());
                            break;
                        case "maxwidth":
                            mappedTranslation = context.getString(R.string.label_maxwidth);
                            if (!lazzyLoaded) mappedValue = FeatureUtils.getValueWithUnit(entry.getValue());
                            break;
                        case "maxdraft":
                            mappedTranslation = context.getString(R.string.label_maxdraft);
                            if (!lazzyLoaded) mappedValue = FeatureUtils.getValueWithUnit(entry.getValue());
                            break;
                        case "opening_hours":
                            mappedTranslation = context.getString(R.string.lbl_opening_hours);
                            break;
                        case "clearance_height":
                            mappedTranslation = context.getString(R.string.lbl_clearance_height);
                            if (!lazzyLoaded) mappedValue = FeatureUtils.getValueWithUnit(entry.getValue());
                            break;
                        case "clearance_width":
                            mappedTranslation = context.getString(R.string.lbl_clearance_width);
                            if (!lazzyLoaded) mappedValue = FeatureUtils.getValueWithUnit(entry.getValue());
                            break;
                        case "passage_time":
                            mappedTranslation = context.getString(R.string.lbl_passage_time);
                            break;
                        case "phone":
                            mappedTranslation = context.getString(R.string.lbl_phone);
                            break;
                        case "vhf":
                            mappedTranslation = context.getString(R.string.lbl_vhf);
                            break;
                        case "email":
                            mappedTranslation = context.getString(R.string.lbl_email);
                            break;
                        case "website":
                            mappedTranslation = context.getString(R.string.lbl_website);
                            break;
                        case "category":
                        case "bridge_category":
                            mappedTranslation = context.getString(R.string.lbl_category);
                            break;
                        case "distance":
                        case "waterway_distance":
                            mappedTranslation = context.getString(R.string.lbl_waterway_distance);
                            break;
                        default:
                            // Unknown names get a title-cased label only when lazzyLoaded is true;
                            // otherwise the label stays null and the row is dropped by the check
                            // after the switch. The error is logged in both cases.
                            if (lazzyLoaded) {
                                mappedTranslation = TextFormatter.toTitleCase(mappedProperty);
                            }
                            log.error("No traduction for property: " + mappedProperty + " = " + entry.getValue() + " from " + entry.getKey());
                            break;
                    }

                    // A null label means no row at all, whereas a null value only means the raw
                    // property value is used.
                    if (mappedTranslation == null) continue;
                    if (mappedValue == null) {
                        mappedValue = entry.getValue();
                    }

                    // Each row is inflated against rows without attaching, so it gets that
                    // container's layout params, and is then added explicitly.
                    View row = getLayoutInflater().inflate(R.layout.row_poi, rows, false);
                    TextView rowTitle = row.findViewById(R.id.title);
                    TextView rowContent = row.findViewById(R.id.content);

                    rowTitle.setText(mappedTranslation);
                    rowContent.setText(mappedValue);

                    rows.addView(row);
                }
            }

            // The icon grid is appended after all text rows, wherever its first icon came up in
            // the properties.
            if (rowImages != null) {
                rows.addView(rowImages);
            }
        }

        // The category comes from the waypoint type, read as a number where possible.
        String strType = wayPoint.getType();
        Integer type = null;
        try {
            if (!TextUtils.isEmpty(strType)) {
                // Integer.valueOf throws for anything that is not a plain integer, for example
                // "marina" or " 3", which leaves type null.
                type = Integer.valueOf(strType);
            }
        } catch (Throwable error) {
            // Non-numeric type: no category lookup
        }

        String category = null;
        if (type != null) {
            String[] categories = context.getResources().getStringArray(R.array.array_pois_categories);
            // The type is 1-based: "3" becomes index 2, the third entry of array_pois_categories;
            // "0", negatives and values past the array length give no category.
            type--;
            if (type >= 0 && type < categories.length) {
                category = categories[type];
            }
        }

        // The raw type string is a fallback only when lazzyLoaded is true, so with an unusable
        // type and lazzyLoaded false the category row is hidden.
        if (category == null && lazzyLoaded) {
            category = strType;
        }

        setText((TextView)parent.findViewById(R.id.category), category);

        // A zero elevation is treated like a missing one, so that row is hidden; 12.5, for
        // example, becomes "12.5 " followed by the meters label.
        String elevation = null;
        if (wayPoint.getElevation() != null && wayPoint.getElevation() != 0) {
            elevation = wayPoint.getElevation() + " " + context.getString(R.string.lbl_meters);
        }

        setText((TextView)parent.findViewById(R.id.elevation), elevation);

        // Back press or a touch outside can close the dialog as well as the close button.
        setCancelable(true);
        setCustomTitle(title);
        setView(parent);
    }

    @Override
    public void onClick(View view) {
        // Only the close button id is handled; a click from any other view is ignored.
        switch (view.getId()) {
            case R.id.btnClose:
                dismiss();
                break;
        }
    }
}
