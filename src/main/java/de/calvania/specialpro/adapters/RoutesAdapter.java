/*
 * Feeds a ListView of VTMTrack routes plus a trailing add-route row, and controls through
 * TrackChangeListener which route is displayed. Toggling a row's switch starts a TrackLoader on
 * Application.getPool(). The loader loads points behind a progress dialog, then calls
 * showTrackTask or hideTrackTask on the main thread. showingItems holds the displayed track and
 * showingReversed the ids to show reversed; pendingTrackShow and pendingTrackHide hold ids that
 * ViewHolder.update applies on the next bind, which is why show and replaceItems call
 * notifyDataSetChanged. A textNoRoutes view in the activity is visible while the list holds no
 * real tracks.
 */
package de.calvania.specialpro.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.RouteModule;
import de.calvania.specialpro.tools.SwipeSetup;
import de.calvania.specialpro.utils.Module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class RoutesAdapter extends BaseAdapter {
    private final Activity activity;
    private final Drawable straightDrawable;
    private final Drawable reversedDrawable;
    /**
     * Sentinel for the add-route row; getView and getItemViewType recognise it by reference (==),
     * not by its contents.
     */
    private final VTMTrack emptyTrack = new VTMTrack(false);
    private final TrackChangeListener listener;
    /**
     * Number of real tracks at the last notifyDataSetChanged, kept so the overlay is toggled only
     * when the count crosses zero.
     */
    private int size = 0;
    private CopyOnWriteArrayList<VTMTrack> items;
    /**
     * Tracks currently displayed; showTrackTask hides everything before adding, so this holds at
     * most one track.
     */
    private CopyOnWriteArraySet<VTMTrack> showingItems;
    /**
     * Keyed by track id, so a reversed choice carries over to a reloaded list whose tracks share
     * the id.
     */
    private CopyOnWriteArraySet<Long> showingReversed;
    /**
     * Ids whose switch ViewHolder.update turns on at the next bind and then forgets.
     */
    private CopyOnWriteArraySet<Long> pendingTrackShow;
    /**
     * Ids whose switch ViewHolder.update turns off at the next bind and then forgets.
     */
    private CopyOnWriteArraySet<Long> pendingTrackHide;

    /**
     * The activity's layout must contain textNoRoutes; the overlay starts visible because size
     * starts at zero, and tapping it asks the listener to add a track.
     */
    public RoutesAdapter(Activity activity, TrackChangeListener listener) {
        items = new CopyOnWriteArrayList<>();
        showingItems = new CopyOnWriteArraySet<>();
        showingReversed = new CopyOnWriteArraySet<>();
        pendingTrackShow = new CopyOnWriteArraySet<>();
        pendingTrackHide = new CopyOnWriteArraySet<>();
        straightDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_swap_vert_green_24dp);
        reversedDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_swap_vert_red_24dp);
        this.activity = activity;
        this.listener = listener;
        addOverlay();

        activity.findViewById(R.id.textNoRoutes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoutesAdapter.this.listener.onAddTrack();
            }
        });
    }

    /**
     * Does nothing if the track is already shown; otherwise it hides every shown track, then loads
     * points and applies the saved orientation before handing the track to the listener.
     */
    private void showTrackTask(VTMTrack track, boolean notify) {
        if (!showingItems.contains(track)) {
            quickHideAllTracks(notify);
            showingItems.add(track);
            track.loadPoints();
            correctShowingMode(track);
            listener.onShowTrack(track, notify);
        }
    }

    /**
     * The listener is told before the track leaves showingItems; a track that is not shown is
     * ignored.
     */
    private void hideTrackTask(VTMTrack track, boolean notify) {
        if (showingItems.contains(track)) {
            listener.onHideTrack(track, notify);
            showingItems.remove(track);
        }
    }

    public void hideAllTracks() {
        quickHideAllTracks(true);
        notifyDataSetChanged();
    }

    /**
     * Hides without refreshing the list; removing from showingItems inside this loop works because
     * a CopyOnWriteArraySet iterator walks a snapshot.
     */
    private void quickHideAllTracks(boolean notify) {
        for (VTMTrack vtmTrack : showingItems) {
            hideTrackTask(vtmTrack, notify);
        }
    }

    public void addItem(VTMTrack track) {
        items.add(track);
        notifyDataSetChanged();
    }

    public void addItems(List<VTMTrack> tracks) {
        items.addAll(tracks);
        notifyDataSetChanged();
    }

    /**
     * Shown tracks are hidden, but their ids go into pendingTrackShow, so rows of the new list
     * with the same ids switch themselves back on when bound.
     */
    public void replaceItems(List<VTMTrack> tracks) {
        for (VTMTrack vtmTrack : showingItems) {
            pendingTrackShow.add(vtmTrack.getId());
        }
        quickHideAllTracks(false);
        items.clear();
        items.addAll(tracks);
        notifyDataSetChanged();
    }

    /**
     * Removes the track and hides it without the notify flag or a list refresh.
     */
    private void quickRemoveItem(VTMTrack track) {
        items.remove(track);
        hideTrackTask(track, false);
    }

    /**
     * Hides any shown track with notify false; the refresh then restores the overlay if tracks had
     * been listed.
     */
    public void clearItems() {
        items.clear();
        quickHideAllTracks(false);
        notifyDataSetChanged();
    }

    /**
     * Reverses the track when membership of its id in showingReversed disagrees with isReversed.
     * Example: id listed and track not reversed gives reverse(); id listed and track already
     * reversed leaves it unchanged.
     */
    private void correctShowingMode(VTMTrack track) {
        if (showingReversed.contains(track.getId()) && !track.isReversed() || !showingReversed.contains(track.getId()) && track.isReversed()) {
            track.reverse();
        }
    }

    private void addOverlay() {
        activity.findViewById(R.id.textNoRoutes).setVisibility(View.VISIBLE);
    }

    private void removeOverlay() {
        activity.findViewById(R.id.textNoRoutes).setVisibility(View.GONE);
    }

    @Override
    public void notifyDataSetChanged() {
        // The sentinel is taken out so itemSize counts real tracks only, then added back at the
        // end so it stays the last row. Example: size 0 to 3 tracks removes the overlay, 3 to 0
        // restores it, 2 to 5 changes nothing.
        items.remove(emptyTrack);
        int itemSize = items.size();
        if (size != itemSize) {
            if (size == 0) {
                removeOverlay();
            } else if (itemSize == 0) {
                addOverlay();
            }
        }
        size = itemSize;
        items.add(emptyTrack);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VTMTrack getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Route rows are type 0 and the add row type 1, so the ListView only recycles a convertView of
     * matching layout into a row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == emptyTrack ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VTMTrack track = this.getItem(position);

        ViewHolder viewHolder;
        // A recycled view comes from the same row type, so its tag is a ViewHolder built for the
        // same layout.
        if (convertView == null) {
            if (track != emptyTrack) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.lite_listitem_route, parent, false);
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.lite_listitem_newroute, parent, false);
            }
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.update(track);
        return convertView;
    }

    /**
     * Reloads tracks from VTMTrack.loadTracks; shown tracks stay shown through the id matching in
     * replaceItems.
     */
    public void refresh() {
        replaceItems(VTMTrack.loadTracks());
    }

    /**
     * Only queues the id; the switch turns on when the row is next bound in update, and that
     * change starts loading and showing.
     */
    public void show(VTMTrack track) {
        pendingTrackShow.add(track.getId());
        notifyDataSetChanged();
    }

    /**
     * The notify flag is passed through unchanged: internal hides from replaceItems, clearItems
     * and update pass false, and TrackLoader passes true.
     */
    public interface TrackChangeListener {
        void onAddTrack();

        void onShowTrack(VTMTrack track, boolean notify);

        void onHideTrack(VTMTrack track, boolean notify);

        void onSendTrack(VTMTrack track);

        void onTrackMissingModule(VTMTrack track, Module module);

        void onTrackReversed(VTMTrack track);

        void onTrackErrorWithAutoRoute();

        void onTrackErrorWithRoute();
    }

    /**
     * Static with an explicit adapter reference; it reads the switch when loading finishes, not
     * when the switch was toggled.
     */
    static class TrackLoader extends AsyncTask<Void, Void, Void> {
        private final RoutesAdapter adapter;
        private ViewHolder viewHolder;
        ProgressDialog dialog;

        TrackLoader(ViewHolder viewHolder, RoutesAdapter adapter) {
            this.viewHolder = viewHolder;
            this.adapter = adapter;
        }

        /**
         * Runs on the pool thread; only the points load here, and all UI work stays in the pre and
         * post steps.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            viewHolder.track.loadPoints();
            return null;
        }

        @Override
        protected void onPreExecute() {
            Context context = adapter.activity;
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.loading_track));
            dialog.setMessage(context.getString(R.string.wait_track_loaded));
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void v) {
            dialog.dismiss();
            // A switched-on track is refused while an auto route is being built or a route is
            // recorded. Unchecking the switch fires onCheckedChanged again, and that second loader
            // takes the hide branch.
            if (viewHolder.switchBtn.isChecked()) {
                if (AutoRouteModule.isBuilding()) {
                    viewHolder.switchBtn.setChecked(false);
                    adapter.listener.onTrackErrorWithAutoRoute();
                } else if (RouteModule.isRecording()) {
                    viewHolder.switchBtn.setChecked(false);
                    adapter.listener.onTrackErrorWithRoute();
                } else {
                    adapter.showTrackTask(viewHolder.track, true);
                    adapter.notifyDataSetChanged();
                }
            } else {
                adapter.hideTrackTask(viewHolder.track, true);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One per inflated row, stored as the view's tag. findViewById returns null for ids absent
     * from the inflated layout, hence the null checks; update returns before touching any view for
     * the add row.
     */
    private class ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private final TextView routeName;
        private final SwitchCompat switchBtn;
        private final ImageButton reverseBtn;
        private final ImageButton btnSend;
        private final View addButton;
        private final ImageView flagIcon;
        /**
         * Track last bound to this row; clicks and loaders act on it, so it changes whenever the
         * view is recycled.
         */
        private VTMTrack track;

        public ViewHolder(View view) {
            routeName = (TextView) view.findViewById(R.id.routeName);
            switchBtn = (SwitchCompat) view.findViewById(R.id.switchBtn);
            reverseBtn = (ImageButton) view.findViewById(R.id.reverseBtn);
            btnSend = (ImageButton) view.findViewById(R.id.btnSend);
            flagIcon = (ImageView) view.findViewById(R.id.flagImage);
            addButton = view.findViewById(R.id.addButton);

            view.setTag(this);
            if (btnSend != null) {
                btnSend.setOnClickListener(this);
            }
            if (reverseBtn != null) {
                reverseBtn.setOnClickListener(this);
            }
            if (addButton != null) {
                addButton.setOnClickListener(this);
            }
            if (switchBtn != null) {
                switchBtn.setOnCheckedChangeListener(this);
            }
            SwipeSetup.setup(view);
        }

        /**
         * Order matters. First the switch is matched to showingItems, then pending show and hide
         * requests override it, then a hidden switch hides the track. Any setChecked that changes
         * the state also fires onCheckedChanged and starts a TrackLoader, which loads and shows a
         * switched-on track off the main thread.
         */
        public void update(VTMTrack track) {
            this.track = track;
            if (track == emptyTrack) {
                return;
            }
            routeName.setText(track.getName());
            // Brings the switch in line with showingItems, for example a recycled view that is
            // still checked for a hidden track.
            if (switchBtn.isChecked() && !showingItems.contains(track)) {
                switchBtn.setChecked(false);
            }
            if (!switchBtn.isChecked() && showingItems.contains(track)) {
                switchBtn.setChecked(true);
            }

            // Pending requests override that match, and hide is applied after show, so an id
            // present in both sets ends up switched off.
            if (pendingTrackShow.contains(track.getId())) {
                switchBtn.setChecked(true);
                pendingTrackShow.remove(track.getId());
            }

            if (pendingTrackHide.contains(track.getId())) {
                switchBtn.setChecked(false);
                pendingTrackHide.remove(track.getId());
            }

            // A switch that ended unchecked must not leave its track displayed, so the track is
            // hidden here without notify.
            if (!switchBtn.isChecked() && showingItems.contains(track)) {
                hideTrackTask(track, false);
            }

            if (showingReversed.contains(track.getId())) {
                reverseBtn.setImageDrawable(reversedDrawable);
            } else {
                reverseBtn.setImageDrawable(straightDrawable);
            }

            // Shows the flag of the country taken from the track's finish.
            flagIcon.setImageResource(track.getFinish().getCountry().getFlagResource());
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSend: {
                    listener.onSendTrack(track);
                    break;
                }
                case R.id.addButton: {
                    listener.onAddTrack();
                    break;
                }
                // Reversal applies only to a shown track: its id toggles in showingReversed,
                // correctShowingMode flips the track to match, and the refresh swaps the button
                // icon.
                case R.id.reverseBtn: {
                    if (showingItems.contains(track)) {
                        if (showingReversed.contains(track.getId())) {
                            showingReversed.remove(track.getId());
                        } else {
                            showingReversed.add(track.getId());
                        }
                        correctShowingMode(track);
                        listener.onTrackReversed(track);
                        notifyDataSetChanged();
                    }
                    break;
                }
            }
        }

        /**
         * Every change, on or off, starts a loader; onPostExecute chooses show or hide from the
         * switch state.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            new TrackLoader(this, RoutesAdapter.this).executeOnExecutor(Application.getPool());
        }
    }
}
