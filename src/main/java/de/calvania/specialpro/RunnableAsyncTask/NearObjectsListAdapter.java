package de.calvania.specialpro.RunnableAsyncTask;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of MapActivity's near objects list: name, contact, bridge height or lock VHF, and the
 * distance and ETA from the boat's location.
 */
class NearObjectsListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Feature> items = new ArrayList<>();
    private Location location;

    NearObjectsListAdapter(Context context) {
        this.context = context;
    }

    void replaceItems(List<Feature> features, Location location) {
        this.location = location;
        items.clear();
        items.addAll(features);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Feature getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getNode().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Feature feature = getItem(position);
        // The row layout depends on the type, so rows are not reused.
        int layout;
        switch (feature.getType()) {
            case BRIDGE:
                layout = R.layout.list_item_bridge;
                break;
            case LOCK:
                layout = R.layout.list_item_lock;
                break;
            default:
                layout = R.layout.list_item_harbour;
        }
        View view = LayoutInflater.from(context).inflate(layout, parent, false);

        TextView textName = (TextView) view.findViewById(R.id.textName);
        if (textName != null) {
            String name = feature.getDisplayName();
            textName.setText(TextUtils.isEmpty(name) ? context.getString(R.string.text_unknown_object) : name);
        }

        TextView textContact = (TextView) view.findViewById(R.id.textContact);
        if (textContact != null) {
            String contact = FeatureUtils.getPhone(feature);
            if (TextUtils.isEmpty(contact)) {
                textContact.setVisibility(View.GONE);
            } else {
                textContact.setText(contact);
            }
        }

        switch (feature.getType()) {
            case BRIDGE:
                TextView textHeight = (TextView) view.findViewById(R.id.textHeight);
                ImageView imageThumb = (ImageView) view.findViewById(R.id.imageThumb);
                double height = FeatureUtils.getBridgeHeight(feature);
                // Below 0.01 the height is unknown.
                if (height < 0.01) {
                    if (textHeight != null) textHeight.setVisibility(View.GONE);
                } else {
                    if (textHeight != null)
                        textHeight.setText(context.getString(R.string.formatted_distance_in_meters, height));
                    if (imageThumb != null) {
                        // The boat height is stored in centimetres.
                        boolean tooHigh = Settings.getInstance().getBoatHeight() / 100.0 > height;
                        imageThumb.setImageResource(tooHigh ? R.drawable.icon_thumb_down : R.drawable.icon_thumb_up);
                    }
                }
                break;
            case LOCK:
                TextView textVHF = (TextView) view.findViewById(R.id.textVHF);
                if (textVHF != null) {
                    String vhf = feature.getProperty("vhf");
                    if (TextUtils.isEmpty(vhf)) {
                        textVHF.setVisibility(View.GONE);
                    } else {
                        textVHF.setText(String.format("%s: %s", context.getString(R.string.lbl_vhf), vhf));
                    }
                }
                break;
            default:
                break;
        }

        TextView textDistance = (TextView) view.findViewById(R.id.textDistance);
        if (textDistance != null && location != null) {
            double distance = MathUtils.distanceInKilometers(feature.getPosition(), new MapPointImpl(location));
            // Location speed is in metres per second.
            int minutes = 0;
            if (location.getSpeed() > 0) {
                minutes = (int) (distance * 1000.0 / location.getSpeed() / 60.0);
            }
            textDistance.setText(String.format("in %s / %s %s",
                    context.getString(R.string.formatted_distance, distance),
                    context.getString(R.string.lbl_eta),
                    context.getString(R.string.formatted_time, minutes / 60, minutes % 60)));
        }
        return view;
    }
}
