/*
 * Shows any map feature as a titled list of label and value rows. The constructor builds the
 * header and body; setUnknownFeature then picks a typed setter for bridges, harbours and locks, or
 * else lists the feature's raw properties, leaving out ignoredTags. Every row goes through setTag,
 * which keeps one row per key in viewMap. Labels and value formats are looked up by the last
 * colon-separated segment of the key in keyTitles and valueFormats.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.features.Bridge;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.GasStation;
import de.calvania.specialpro.models.features.Harbour;
import de.calvania.specialpro.models.features.Lock;
import de.calvania.specialpro.models.features.MappableFeature;
import de.calvania.specialpro.utils.TextFormatter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Dynamischer Dialog zur Darstellung eines beliebigen Features.
 */
public class DynamicDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Raw property keys skipped by setFeatureMap; the typed setters do not consult this set.
     */
    private final static Set<String> ignoredTags;
    /**
     * Maps the last key segment to a label resource; convertKeyToUI derives a label from the key
     * text for any key not listed here.
     */
    private final static Map<String, Integer> keyTitles;
    /**
     * Format resources that receive the value as their single format argument; for example,
     * "height" with 12 yields the format_meters string filled with 12.
     */
    private final static Map<String, Integer> valueFormats;

    static {

        ignoredTags = new HashSet<>();
        ignoredTags.add("@id");
        ignoredTags.add("id");
        ignoredTags.add("uid");
        ignoredTags.add("version");
        ignoredTags.add("user");
        ignoredTags.add("timestamp");
        ignoredTags.add("obstacle");
        ignoredTags.add("seamark:type");

        keyTitles = new HashMap<>();
        keyTitles.put("name", R.string.lbl_name);
        keyTitles.put("obstacle_name", R.string.lbl_name);
        keyTitles.put("bridge_name", R.string.lbl_bridge_name);
        keyTitles.put("description", R.string.lbl_description);
        keyTitles.put("height", R.string.lbl_height);
        keyTitles.put("maxheight", R.string.lbl_height);
        keyTitles.put("clearance_height", R.string.lbl_clearance_height);
        keyTitles.put("clearance_width", R.string.lbl_clearance_width);
        keyTitles.put("waterway_distance", R.string.lbl_waterway_distance);
        keyTitles.put("opening_hours", R.string.lbl_opening_hours);
        keyTitles.put("category", R.string.lbl_category);
        keyTitles.put("phone", R.string.lbl_phone);
        keyTitles.put("passage_time", R.string.lbl_passage_time);
        keyTitles.put("vhf", R.string.lbl_vhf);
        keyTitles.put("email", R.string.lbl_email);
        keyTitles.put("website", R.string.lbl_website);

        valueFormats = new HashMap<>();
        valueFormats.put("height", R.string.format_meters);
        valueFormats.put("clearance_height", R.string.format_meters);
        valueFormats.put("clearance_width", R.string.format_meters);
        valueFormats.put("waterway_distance", R.string.format_distance_mark);
    }

    private final LinearLayout container;
    /**
     * One row per key; the LinkedHashMap keeps keys in the order their rows were added to
     * container.
     */
    private final Map<String, View> viewMap = new LinkedHashMap<>();

    public DynamicDialog(Context context, Feature feature) {
        super(context);

        View header = getLayoutInflater().inflate(R.layout.elwis_emergent_title, null, false);
        View root = getLayoutInflater().inflate(R.layout.dialog_object_information, null, false);
        this.container = (LinearLayout) root.findViewById(R.id.content);

        ((TextView) TextView.class.cast(header.findViewById(R.id.title))).setText(FeatureUtils.getDisplayTypeAndName(context, feature, feature.getType()));
        header.findViewById(R.id.btnClose).setOnClickListener(this);

        setCustomTitle(header);
        setView(root);
        setCancelable(true);

        // Rows are filled only now, once container exists, because setTag inflates into it.
        setUnknownFeature(feature);

    }

    /**
     * Reports whether the type is harbour, lock or bridge, the three with typed setters here;
     * every other type gives false, although the constructor still accepts it.
     */
    public static boolean canDisplayFeature(Feature feature) {
        switch (feature.getType()) {
            case HARBOUR:
            case LOCK:
            case BRIDGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Dispatches on the runtime class. Any other feature is wrapped by FeatureUtils.wrapFeature
     * and retried, and its raw properties are listed only when wrapping returns the very same
     * object.
     */
    private void setUnknownFeature(Feature feature) {
        Log.i("DynamicDialog", "feature: " + feature);
        if (feature instanceof Bridge) {
            setFeature((Bridge) feature);
        } else if (feature instanceof Harbour) {
            setFeature((Harbour) feature);
        } else if (feature instanceof Lock) {
            setFeature((Lock) feature);
        } else {
            Feature wrappedFeature = FeatureUtils.wrapFeature(feature);
            if (wrappedFeature == feature) {
                // genau das selbe Objekt, keine Verbesserung durch Umwandlung zu erwarten.
                setFeatureMap(feature);
            } else {
                setUnknownFeature(wrappedFeature);
            }
        }
    }

    /**
     * The getters may return null; setTag skips nulls, so only attributes that are present get a
     * row.
     */
    public final void setFeature(Bridge bridge) {
        setTag("bridge_name", bridge.getDisplayName());
        setTag("height", bridge.getHeight());
        setTag("clearance_height", bridge.getClearanceHeight());
        setTag("clearance_width", bridge.getClearanceWidth());
        setTag("waterway_distance", bridge.getDistanceKM());
        setTag("category", bridge.getCategory());
        setTag("phone", bridge.getPhone());
        setTag("opening_hours", bridge.getOpeningHours());
        setTag("website", bridge.getWebSite());
    }

    public final void setFeature(Harbour harbour) {
        setTag("name", harbour.getDisplayName());
        setTag("description", harbour.getDescription());
        setTag("category", harbour.getCategory());
        setTag("phone", harbour.getPhone());
        setTag("email", harbour.getEmail());
        setTag("website", harbour.getWebSite());
    }

    public final void setFeature(Lock lock) {
        setTag("name", lock.getDisplayName());
        setTag("description", lock.getDescription());
        setTag("opening_hours", lock.getOpeningHours());
        setTag("phone", lock.getPhone());
        setTag("vhf", lock.getVHF());
        setTag("passage_time", lock.getPassageTime());
        setTag("website", lock.getWebSite());
    }

    public final void setFeature(GasStation station) {
    }

    /**
     * Lists every property not in ignoredTags, in the map's iteration order; for example,
     * "seamark:bridge:clearance_height" appears under the clearance height label.
     */
    public final void setFeatureMap(MappableFeature feature) {
        Log.i("DynamicDialog", "unsupported feature: " + feature);
        for (Map.Entry<String, String> entry : feature.getProperties().entrySet()) {
            if (!ignoredTags.contains(entry.getKey())) {
                setTag(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Wandelt einen Tag-Value in den Anzeigewert um.
     *
     * @param tag   Originaler Tag-Key.
     * @param value Originaler Tag-Value.
     * @return Dargestellter Wert.
     */
    protected String convertValueToUI(String tag, Object value) {
        // Formatting uses the last segment, so "seamark:height" and "height" are formatted alike.
        String key = finalKey(tag);
        if (valueFormats.containsKey(key)) {
            return Application.getInstance().getString(valueFormats.get(key), value);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Wandelt einen Tag-Namen in den Anzeigenamen um.
     *
     * @param key Tag-Key.
     * @return Anzeigename.
     */
    protected String convertKeyToUI(String key) {
        String finalKey = finalKey(key);
        if (keyTitles.containsKey(finalKey)) {
            return Application.getInstance().getString(keyTitles.get(finalKey));
        } else {
            // Fallback label: "seamark:light_colour" becomes "light_colour" and splits at
            // underscores into "light" and "colour". Only the first word goes through
            // TextFormatter.toTitleCase, and the words are then joined with spaces.
            Log.i("DynamicDialog", String.format("unknown Key: %s (%s)", finalKey, key));
            String[] names = finalKey.split("_");
            names[0] = TextFormatter.toTitleCase(names[0]);
            return TextUtils.join(" ", names);
        }
    }

    private String finalKey(String key) {
        // Keeps only the text after the last colon; a key without a colon comes back unchanged.
        String[] keys = key.split(":");
        String finalKey = keys[keys.length - 1];
        return finalKey;
    }

    public final void setTag(String key, Object value) {
        // An existing key only has its value replaced, keeping its label and position, while a
        // null value removes that row instead. A new key with a null value adds nothing.
        if (viewMap.containsKey(key)) {
            if (value == null) {
                container.removeView(viewMap.remove(key));
            } else {
                setValue(viewMap.get(key), key, value);
            }
        } else if (value != null) {
            // Inflated with container as parent for its layout params but attached explicitly, so
            // the same row can be recorded in viewMap.
            View row = getLayoutInflater().inflate(R.layout.row_label_value, container, false);
            container.addView(row);
            viewMap.put(key, row);
            setKeyValue(row, key, value);
        }
    }

    private void setValue(View row, String key, Object value) {
        TextView text = (TextView) TextView.class.cast(row.findViewById(R.id.text));
        text.setText(convertValueToUI(key, value));
    }

    private void setKeyValue(View row, String key, Object value) {
        TextView label = (TextView) TextView.class.cast(row.findViewById(R.id.label));
        label.setText(convertKeyToUI(key));
        setValue(row, key, value);
    }

    /**
     * Clears the key map together with the views, so a later setTag adds fresh rows instead of
     * updating removed ones.
     */
    public final void clear() {
        viewMap.clear();
        container.removeAllViews();
    }

    @Override
    public void onClick(View view) {
        // Only the close button in the custom header dismisses the dialog from here.
        if (view.getId() == R.id.btnClose) {
            dismiss();
        }
    }
}
