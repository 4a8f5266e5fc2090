/*
 * Lists tracks in a BaseAdapter with a trailing placeholder row holding an "add new route" button,
 * and tracks which tracks are displayed and which are shown reversed. Showing a track first hides
 * the shown ones, loads its points, aligns its direction with showingReversed, and asks the
 * listener to paint it. Hiding asks the listener to clean it. Every public change ends in
 * notifyDataChanged, which keeps the placeholder last, reports switches between empty and
 * non-empty, and refreshes rows. getView reconciles each row's switch with showingItems and with
 * pending show or hide requests made by id. The listener is called without a null check, so it
 * must be set before any show, hide or item change.
 */
package de.calvania.specialpro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import de.calvania.specialpro.R;
import de.calvania.specialpro.layer.AutoRouteLayer;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.tools.SwipeSetup;
import de.calvania.specialpro.utils.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LiteTracksAdapter extends BaseAdapter {

    /**
     * Sentinel row kept as the last element of items once notifyDataChanged has run. getView and
     * getItemViewType recognise it by reference.
     */
    private final Track emptyTrack = new Track();
    private final Drawable straightDrawable;
    private final Drawable reversedDrawable;
    /**
     * Track objects currently painted via the listener. This set is keyed by object, while the
     * pending and reversed sets below are keyed by track id.
     */
    private HashSet<Track> showingItems;
    /**
     * Ids of tracks to switch on or off the next time their row binds in getView, which applies
     * each entry and removes it.
     */
    private HashSet<Integer> pendingTrackShow;
    private HashSet<Integer> pendingTrackHide;
    /**
     * Ids of tracks that should be displayed reversed. correctShowingMode brings the Track's own
     * direction in line with this set.
     */
    private HashSet<Integer> showingReversed;
    private ArrayList<Track> items;
    private Context context;
    /**
     * Number of real tracks, without the placeholder, at the last notifyDataChanged call. It is
     * used to detect empty-state transitions.
     */
    private int size = 0;
    private OnLiteTrackListener listener;

    public LiteTracksAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        showingItems = new HashSet<>();
        showingReversed = new HashSet<>();
        pendingTrackShow = new HashSet<>();
        pendingTrackHide = new HashSet<>();
        straightDrawable = ContextCompat.getDrawable(context, R.drawable.ic_swap_vert_green_24dp);
        reversedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_swap_vert_red_24dp);
    }

    public void setOnLiteTrackListener(OnLiteTrackListener listener) {
        this.listener = listener;
    }

    public void showTrack(Track track) {
        showTrackTask(track);
        notifyDataChanged();
    }

    /**
     * Unlike showTrack(Track), this only records the id. The track is shown when a row with that
     * id is bound in getView.
     */
    public void showTrack(int trackId) {
        pendingTrackShow.add(trackId);
        notifyDataChanged();
    }

    private void showTrackTask(Track track) {
        // Does nothing when the track is already shown, so repeated calls do not repaint it.
        if (!showingItems.contains(track)) {
            quickHideAllTracks();
            showingItems.add(track);
            // Points are loaded before the direction is corrected and before the listener paints
            // the track.
            track.loadPoints();
            correctShowingMode(track);
            listener.onTrackPaint(track);
        }
    }

    public void hideTrack(Track track) {
        hideTrackTask(track);
        notifyDataChanged();
    }

    public void hideTrack(int trackId) {
        pendingTrackHide.add(trackId);
        notifyDataChanged();
    }

    private void hideTrackTask(Track track) {
        // The listener is told to clean only tracks that are actually shown.
        if (showingItems.contains(track)) {
            listener.onTrackClean(track);
            showingItems.remove(track);
        }
    }

    public void hideAllTracks() {
        quickHideAllTracks();
        notifyDataChanged();
    }

    private void quickHideAllTracks() {
        for (Track t : showingItems) {
            hideTrackTask(t);
        }
    }

    public void addItem(Track route) {
        items.add(route);
        notifyDataChanged();
    }

    public void addItems(List<Track> routes) {
        items.addAll(routes);
        notifyDataChanged();
    }

    public void replaceItems(List<Track> routes) {
        // Remembers the ids shown before the swap. Rows in the new list with the same id are then
        // switched back on when they bind, even though the Track objects differ.
        for (Track t : showingItems) {
            pendingTrackShow.add(t.getId());
        }
        quickHideAllTracks();
        items.clear();
        items.addAll(routes);
        notifyDataChanged();
    }

    public void removeItem(Track route) {
        quickRemoveItem(route);
        notifyDataChanged();
    }

    private void quickRemoveItem(Track route) {
        // Removes the track from the list and, if it was shown, also hides it.
        items.remove(route);
        hideTrackTask(route);
    }

    private void notifyDataChanged() {
        // The placeholder is removed so it is not counted and then re-added at the end. Example:
        // items [A, placeholder] plus addItem(B) gives [A, placeholder, B]; here it becomes [A,
        // B], size goes 1→2 with no callback, and the result is [A, B, placeholder].
        items.remove(emptyTrack);
        int newSize = items.size();
        if (size != newSize) {
            // Fires only when crossing zero. For example, 1→0 reports true and 0→2 reports false,
            // but 2→1 stays silent.
            if (size == 0 || newSize == 0) {
                listener.onEmptyStateChanged(newSize == 0);
            }
        }
        size = newSize;
        items.add(emptyTrack);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Clearing items first is harmless because hiding works from showingItems, not from items.
        items.clear();
        quickHideAllTracks();
        notifyDataChanged();
    }

    @Override
    public int getCount() {
        // Includes the placeholder once any change has run notifyDataChanged. Before that the list
        // is empty and getCount is 0.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Track getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: 1 is the placeholder and 0 is a track row, so a recycled view always
        // matches its row kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (items.get(position) == emptyTrack) ? 1 : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        final Track route = getItem(i);
        if (view == null) {
            if (route == emptyTrack) {
                view = LayoutInflater.from(context).inflate(R.layout.lite_listitem_newroute, viewGroup, false);
                holder = new ViewHolder();
                holder.addButton = view.findViewById(R.id.addButton);
                view.setTag(holder);
                Log.d("LiteTrackAdapter", "new Instance " + i);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.lite_listitem_route, viewGroup, false);
                holder = new ViewHolder();
                holder.routeName = view.findViewById(R.id.routeName);
                holder.switchBtn = view.findViewById(R.id.switchBtn);
                holder.reverseBtn = view.findViewById(R.id.reverseBtn);
                holder.btnSend = view.findViewById(R.id.btnSend);
                holder.flagIcon = view.findViewById(R.id.flagImage);
                SwipeSetup.setup(view);
                view.setTag(holder);
                Log.d("LiteTrackAdapter", "new Instance " + i);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (route != emptyTrack) {
            holder.routeName.setText(route.getName_());
            // The listener is detached so the programmatic setChecked calls below do not fire
            // onCheckedChanged. It is attached again further down.
            holder.switchBtn.setOnCheckedChangeListener(null);
            // A recycled view may carry another track's switch state, so the switch is first
            // synced with showingItems.
            if (holder.switchBtn.isChecked() && !showingItems.contains(route)) {
                holder.switchBtn.setChecked(false);
            }
            if (!holder.switchBtn.isChecked() && showingItems.contains(route)) {
                holder.switchBtn.setChecked(true);
            }
            // Pending requests override that sync. Hide is applied after show, so if both are
            // pending for one id, the switch ends up off.
            if (pendingTrackShow.contains(route.getId())) {
                holder.switchBtn.setChecked(true);
                pendingTrackShow.remove(route.getId());
            }
            if (pendingTrackHide.contains(route.getId())) {
                holder.switchBtn.setChecked(false);
                pendingTrackHide.remove(route.getId());
            }
            // The switch state is then pushed back into the model through the task methods,
            // without calling notifyDataChanged from inside getView.
            if (holder.switchBtn.isChecked() && !showingItems.contains(route)) {
                Log.d("LiteTrackAdapter", "track show " + route.hashCode());
                showTrackTask(route);
            }
            if (!holder.switchBtn.isChecked() && showingItems.contains(route)) {
                Log.d("LiteTrackAdapter", "track hide " + route.hashCode());
                hideTrackTask(route);
            }
            if (showingReversed.contains(route.getId())) {
                holder.reverseBtn.setImageDrawable(reversedDrawable);
            } else {
                holder.reverseBtn.setImageDrawable(straightDrawable);
            }
            // If the flag lookup throws, the exception is logged to Crashlytics and the view keeps
            // whatever image it already had.
            try {
                holder.flagIcon.setImageResource(route.getFinish().getCountry().getFlagResource());
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
            holder.btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTrackSend(route);
                }
            });
            holder.reverseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reversing only works while the track is shown. It toggles the id in
                    // showingReversed, flips the track, and notifies the listener.
                    if (showingItems.contains(route)) {
                        if (showingReversed.contains(route.getId())) {
                            showingReversed.remove(route.getId());
                        } else {
                            showingReversed.add(route.getId());
                        }
                        correctShowingMode(route);
                        listener.onTrackModeChangedWhileShowing(route);
                        notifyDataChanged();
                    }
                }
            });
            final ViewHolder holder2 = holder;
            holder.switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Points are loaded on every toggle, including when switching off.
                    route.loadPoints();
                    if (holder2.switchBtn.isChecked()) {
                        Log.d("LiteTrackAdapter", "switch on " + route.hashCode());
                        // While AutoRouteLayer.hasStart() is true, the switch is reverted. That
                        // setChecked(false) fires this listener again with the switch off, which
                        // runs hideTrackTask as a no-op and then notifyDataChanged.
                        if (AutoRouteLayer.hasStart()) {
                            Log.e("LiteTrackAdapter", "switched off. " + route.hashCode() + " cannot overlap a visible route");
                            holder2.switchBtn.setChecked(false);
                            listener.onCanNotShow();
                        } else {
                            showTrackTask(route);
                            notifyDataChanged();
                        }
                    } else {
                        Log.d("LiteTrackAdapter", "switch off " + route.hashCode());
                        hideTrackTask(route);
                        notifyDataChanged();
                    }
                }
            });
        } else {
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddNewRoute();
                }
            });
        }
        return view;
    }

    private void correctShowingMode(Track route) {
        // Reverses the track only when its current direction differs from the wanted one. Example:
        // its id is in showingReversed but isReversed() is false, so reverse() is called once.
        if ((showingReversed.contains(route.getId()) && !route.isReversed()) || (!showingReversed.contains(route.getId()) && route.isReversed())) {
            route.reverse();
        }
    }

    public interface OnLiteTrackListener {
        void onCanNotShow();

        void onTrackPaint(Track route);

        void onTrackClean(Track route);

        void onTrackModeChangedWhileShowing(Track route);

        void onTrackSend(Track route);

        void onAddNewRoute();

        void onEmptyStateChanged(boolean isEmpty);

        void onModuleNeeded(Track route, Module module);
    }

    /**
     * Track rows fill the first five fields. The placeholder row fills only addButton.
     */
    private class ViewHolder {
        public TextView routeName;
        public SwitchCompat switchBtn;
        public ImageButton reverseBtn;
        public ImageView flagIcon;
        public ImageButton btnSend;
        public View addButton;
    }

}
