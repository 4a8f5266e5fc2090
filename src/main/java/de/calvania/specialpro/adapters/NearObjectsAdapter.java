/*
 * Feeds a list view with bridges, harbours and locks that lie ahead of the boat. Each row shows
 * the object's name and contact, the bridge height or lock VHF, and the distance with an arrival
 * time. update() copies the boat's location under the lock on items and wakes a background loop in
 * doInBackground. That loop reloads objects from the local data source after each 3 km move, keeps
 * the ones the boat is headed to, and posts the nearest back on the UI thread. setItems() fills
 * the list directly instead, and getView raises one height alert for each bridge that is too low.
 */
package de.calvania.specialpro.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.MathUtils;
import de.calvania.specialpro.utils.Runner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class NearObjectsAdapter extends BaseAdapter
	implements AsynchronousTask.UICallBack
{
	private final Activity activity;

	private final Boat boat;

	private final Settings settings;

	private final ArrayList<Feature> items = new ArrayList<Feature>();

	/**
	 * Location that rows measure from. update() and setItems() write it, while the background loop
	 * and row binding read it; it is guarded by the lock on items where the loop shares it.
	 */
	private Location location = null;

	/**
	 * Point of the last object load, touched only by the background loop; it starts as null, so
	 * the first pass always loads.
	 */
	private Location lastLocation = null;

	/**
	 * Set when a non-null location arrives and cleared at the start of each loop pass; it is
	 * volatile because update() reads it outside the lock.
	 */
	private volatile boolean update = false;

    /**
     * Nodes that have already raised the height alert, so each low bridge warns only once for this
     * adapter; nothing in this class clears it.
     */
    private Set<String> warningNodes = new HashSet<String> ();
    /**
     * True while a height dialog is open, so a second low bridge cannot stack another dialog.
     */
    private boolean warningShowing = false;
    private AlertDialog heightAlertDialog;

	private final AsynchronousTask updateTask = new AsynchronousTask(this);

	/**
	 * Objects around lastLocation, replaced whole by each load and filtered again on every pass.
	 */
	private List<Feature> rangeObjects = new LinkedList<Feature>();

	public NearObjectsAdapter(final Activity activity,
							  final Boat boat) {
		super();

		this.activity = activity;
		this.boat = boat;
		this.settings = Settings.getInstance();

		// The list starts empty, so the no-objects notice is shown.
		addOverlay();
	}

	/**
	 * Matches the no-objects notice to the list; it changes views, so callers must be on the UI
	 * thread.
	 */
	private void updateUi() {
		synchronized (items) {
			if (items.isEmpty()) {
				addOverlay();
			} else {
				removeOverlay();
			}
		}
	}

	private void addOverlay() {
		activity.findViewById(R.id.textNoObjectsFound).setVisibility(View.VISIBLE);
	}

	private void removeOverlay() {
		activity.findViewById(R.id.textNoObjectsFound).setVisibility(View.GONE);
	}

	// MARK: Public Methods

	public void update() {
		// The lock lets the loop see location and update together; notify wakes the loop if it is
		// parked in items.wait().
		synchronized (items) {
			location = boat.getLocation();
			// A null location clears the flag, so a waiting loop wakes, finds nothing to do and
			// ends.
			update = (location != null);
			items.notify();
		}
		if (update) {
			updateTask.start();
		}
	}

	/**
	 * Shows features that were picked elsewhere (the mapsforge screen's tasks), measured from the
	 * given location; the background loop is not used then.
	 */
	public void setItems(final List<Feature> features, final Location location) {
		// The lock stops the background loop from reading the list halfway through the swap.
		synchronized (items) {
			this.location = location;
			items.clear();
			items.addAll(features);
		}
		// Both calls change views, so setItems must run on the UI thread.
		updateUi();
		notifyDataSetChanged();
	}

	// MARK: Implements Interface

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
		// The id is the hash of the node string, so two different nodes can share an id.
		return items.get(position).getNode().hashCode();
	}

	@Override
	public View getView(final int position,
						final View convertView,
						final ViewGroup parent) {
		ViewHolder holder = null;

		// reuse holder
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}

        // pick the layout for the feature type
        View view = null;
        final Feature item = getItem(position);
        // A fresh view is inflated on every call, even when convertView is given, because the
        // layout depends on the type; types other than BRIDGE and LOCK use the harbour layout.
        switch (item.getType()) {
            case BRIDGE:
                view = LayoutInflater.from(activity).inflate(R.layout.list_item_bridge, parent, false);
                break;
            case LOCK:
                view = LayoutInflater.from(activity).inflate(R.layout.list_item_lock, parent, false);
                break;
            default:
                view = LayoutInflater.from(activity).inflate(R.layout.list_item_harbour, parent, false);
        }

		// new holder
		if (holder == null) {
			holder = new ViewHolder(view, item);
		} else {
			// The holder from the recycled row is rebound to the new view, and the new view's tag
			// then points to it.
			holder.set(view, getItem(position));
		}

        // if the boat is too high for the bridge, show alert once per node; without a boat (the
        // mapsforge screen) the screen shows its own warning
        if (holder.warn && boat != null && settings.getHeightAlertEnabled()){
            // Only one dialog can be open at a time. A bridge that is skipped while another dialog
            // is open is not added to warningNodes, so it can still warn on a later bind.
            if (!warningShowing && !warningNodes.contains(item.getNode())) {
                warningShowing = true;
                warningNodes.add(item.getNode());
                heightAlertDialog= new AlertDialog.Builder(activity)
                        .setTitle(R.string.notification_warning_title)
                        .setMessage(R.string.notification_wanrning_body_bridge)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                warningShowing= false;
                                heightAlertDialog.dismiss();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Clears the flag however the dialog is dismissed, not just through
                            // the OK button.
                            public void onDismiss(DialogInterface dialog) {
                                warningShowing = false;
                            }
                        })
                        .create();
                heightAlertDialog.show();
            }
        } else if (warningNodes.contains(item.getNode())) {
            // The row of a bridge that warned and warns no more closes an open height dialog;
            // rows of other objects leave it open.
            if (warningShowing){
                if (heightAlertDialog != null && heightAlertDialog.isShowing()){
                    heightAlertDialog.dismiss();
                    warningShowing = false;
                }
            }
        }
        // Distance and arrival time are refreshed on every bind.
        holder.update();
        return view;
    }

	// MARK: View Holder

	private class ViewHolder {
		private Feature feature;

		private TextView textDistance;

        /**
         * True when the bound bridge is lower than the boat; getView reads it to decide on the
         * alert.
         */
        private boolean warn;

		ViewHolder(final View view,
				   final Feature feature) {
			set(view, feature);
		}

		public void set(final View view,
						final Feature feature) {
			TextView textName = (TextView) view.findViewById(R.id.textName);
			TextView textContact = (TextView) view.findViewById(R.id.textContact);
            TextView textHeight = (TextView) view.findViewById(R.id.textHeight);
            TextView textVHF = (TextView) view.findViewById(R.id.textVHF);
            ImageView imageThumb = (ImageView) view.findViewById(R.id.imageThumb);
			textDistance = (TextView) view.findViewById(R.id.textDistance);

            // try to set name
			String name = feature.getDisplayName();
			// An empty or null name falls back to the unknown-object label.
			if (TextUtils.isEmpty(name)) {
				name = activity.getString(R.string.text_unknown_object);
			}
			if (textName != null) {
				textName.setText(name);
			}

			// try to set contact
			String contact = FeatureUtils.getPhone(feature);
			// An empty contact hides the field; the setText below still runs and leaves the empty
			// value in the hidden field.
			if (TextUtils.isEmpty(contact)) {
			    if (textContact != null) {
                    textContact.setVisibility(View.GONE);
                }
			}
			if (textContact != null) {
                textContact.setText(contact);
            }

			// type specific details: bridge height / lock VHF
            this.warn = false;
            switch (feature.getType()) {
                case BRIDGE:
                    double height = FeatureUtils.getBridgeHeight(feature);
                    // Heights under 0.01 count as unknown: the field is hidden, no warning is
                    // raised, and the thumb image is left as it was.
                    if (height < 0.01) {
                        this.warn = false;
                        if (textHeight != null) {
                            textHeight.setVisibility(View.GONE);
                        }
                    } else {
                        if (textHeight != null) {
                            textHeight.setText(activity.getString(R.string.formatted_distance_in_meters, height));
                        }
                        // The boat height setting is divided by 100 before the comparison: a
                        // setting of 450 gives 4.5, which warns under a 4.0 bridge but not under a
                        // 5.0 one.
                        this.warn = ((Settings.getInstance().getBoatHeight()/100.0) > (height));

                        if (imageThumb != null) {
                            if (warn) {
                                imageThumb.setImageResource(R.drawable.icon_thumb_down);
                            } else {
                                imageThumb.setImageResource(R.drawable.icon_thumb_up);
                            }
                        }
                    }
                    break;
                case LOCK:
                    if (textVHF != null) {
                        String vhf = feature.getProperty("vhf");
                        if (TextUtils.isEmpty(vhf)) {
                            textVHF.setVisibility(View.GONE);
                        } else {
                            textVHF.setText(String.format("%s: %s", activity.getString(R.string.lbl_vhf), vhf + " / " + activity.getString(R.string.lbl_phone) + " "));
                        }
                    }
                    break;
            }


			this.feature = feature;
			// Tagging the view lets getView find this holder when the row is recycled.
			view.setTag(this);
		}

		public void update() {
			// Without a location, the distance text keeps whatever the layout or an earlier bind
			// left in it.
			if (location == null) {
				return;
			}

			double distance = MathUtils.distanceInKilometers(feature.getPosition(),
					new MapPointImpl(location));
			double speed = location.getSpeed();

			int minutes = 0;
			// The distance is in kilometres, so it is scaled by 1000 to match a speed in metres
			// per second.
			if (speed > 0.0) {
				// A speed of zero or less leaves the value at 0. The speed is in m/s: 2 km at 5
				// gives 400 s, 6 minutes.
				minutes = (int) (1000.0 * distance / speed / 60.0);
			}

			String textFormatedDistance = activity.getString(R.string.formatted_distance, distance);
			// Minutes are split into hours and the remaining minutes: 135 gives 2 and 15.
			String textFormatedTime = activity.getString(R.string.formatted_time, minutes / 60, minutes % 60);
			textDistance.setText(String.format("in %s / %s %s",
					textFormatedDistance, activity.getString(R.string.lbl_eta), textFormatedTime));
		}
	};

	// MARK: AsynchronousTask.UICallBack (background job)

	@Override
	public void onProgressUpdate() {
	}

	@Override
	public void onPostExecute() {
	}

	@Override
	public void onPreExecute() {
	}

	/**
	 * Loops while update is set. Each pass takes the latest location under the lock and clears the
	 * flag, reloads if needed, filters, then sleeps until update() signals a new location.
	 */
	@Override
	public void doInBackground() {
		while (update) {
			Location point;
			synchronized (items) {
				update = false;
				point = location;
			}

			// load near objects (only if moved far enough)
			if (lastLocation == null
					|| lastLocation.distanceTo(point) >= 3000.0f) {
				lastLocation = point;
				loadNearObjects(point);
			}

			// filter objects
			filterHeadingObjects();

			// wait for the next location update
			synchronized (items) {
				// The loop waits only if no newer location arrived during the pass. Otherwise
				// update() has set the flag again and the loop reruns at once; after an
				// interruption, the while check decides.
				if (point == location) {
					try {
						items.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	private void loadNearObjects(final Location location) {
		// Replaces the previous set with the objects found within 15000.0 of the point.
		rangeObjects = VTMLocalDataSource.getInstance().loadObjectsByType(new MapPointImpl(location), 15000.0);
	}

	private void filterHeadingObjects() {
		Settings settings = Settings.getInstance();
		// Distances serve as sort keys, so two objects at exactly the same distance keep only the
		// one put last.
		TreeMap<Double, Feature> features = new TreeMap<Double, Feature>();

		// get filter settings
		final int recognitionDistance = settings.getObjectRecognitionDistanceInKms();
		final int maxItems = settings.getMaxNearObjectsCount();

		final Set<FeatureType> types = new HashSet<FeatureType>();
		if (settings.getShowNearBridgesEnabled()) {
			types.add(FeatureType.BRIDGE);
		}
		if (settings.getShowNearHarboursEnabled()) {
			types.add(FeatureType.HARBOUR);
		}
		if (settings.getShowNearLocksEnabled()) {
			types.add(FeatureType.LOCK);
		}

		// nothing to filter?
		if (types.isEmpty() == false) {
			Location current;
			synchronized (items) {
				current = location;
			}
			// Falls back to lastLocation when no location is set.
			final MapPointImpl center = new MapPointImpl(current != null ? current : lastLocation);

			for (Feature feature : rangeObjects) {
				if (!types.contains(feature.getType())) {
					continue;
				}

				// Keeps the objects that MathUtils.isHeadedTo accepts for the recognition distance
				// and the boat's rotation; each one's distance in kilometres becomes its key.
				if (MathUtils.isHeadedTo(center, feature.getPosition(), recognitionDistance, boat.getRotation())) {
					double distance = MathUtils.distanceInKilometers(feature.getPosition(), center);
					features.put(distance, feature);
				}
			}
		}

		// build list of items to show (respect max)
		final Set<String> knownProducts = new HashSet<String>();
		final List<Feature> outList = new ArrayList<Feature>(maxItems);
		// Takes objects nearest first until maxItems are collected and skips any whose single name
		// is already taken, so only the nearest of several same-named objects appears. A maxItems
		// of zero yields an empty list.
		while (features.isEmpty() == false
				&& outList.size() < maxItems) {
			Feature feature = features.remove(features.firstKey());

			String name = FeatureUtils.getSingleName(feature);
			if (knownProducts.contains(name)) {
				continue;
			}

			knownProducts.add(name);
			outList.add(feature);
		}

		// update UI
		Runner.runOnUI(new Runnable() {
			public void run() {
				synchronized (items) {
					items.clear();
					items.addAll(outList);

					updateUi();
					notifyDataSetChanged();
				}
			}
		});
	}
}
