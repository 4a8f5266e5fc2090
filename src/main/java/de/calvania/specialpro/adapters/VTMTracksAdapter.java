/*
 * Displays VTMTrack routes as rows with drive, delete, edit and send buttons, and passes each
 * click to an OnTrackItemListener together with the row's track. Adding, removing or replacing
 * tracks does not redraw anything, so the caller has to call notifyDataSetChanged. getItemPosition
 * turns a track id back into a row index.
 */
package de.calvania.specialpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.routes.VTMTrack;

import java.util.ArrayList;
import java.util.List;

public class VTMTracksAdapter extends BaseAdapter {

    private Context context;
    private List<VTMTrack> items;
    private OnTrackItemListener onTrackItemListener;

    public VTMTracksAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Must be set before any row button is clicked, because the click handlers call it with no
     * null check.
     */
    public void setOnTrackItemListener(OnTrackItemListener l) {
        onTrackItemListener = l;
    }

    /**
     * Only the first track equal to the argument is removed; a track not in the list is ignored.
     */
    public void removeItem(VTMTrack track) {
        if (items.contains(track)) {
            items.remove(track);
        }
    }

    public void addItem(VTMTrack track) {
        items.add(track);
    }

    /**
     * Stores the caller's list by reference, so the caller and the adapter then share one list.
     */
    public void setTracks(List<VTMTrack> tracks) {
        items = tracks;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VTMTrack getItem(int i) {
        return items.get(i);
    }

    /**
     * Returns the position as the id, so a row's id changes when tracks before it are added or
     * removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // No parent is passed, so layout params on the row's root element are ignored.
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_route, null);

            viewHolder = new ViewHolder();

            viewHolder.routeName = (TextView) convertView.findViewById(R.id.routeName);
            viewHolder.btnDrive = (Button) convertView.findViewById(R.id.imgPoiType);
            viewHolder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
            viewHolder.btnEdit = (ImageButton) convertView.findViewById(R.id.btnEdit);
            viewHolder.btnSend = (ImageButton) convertView.findViewById(R.id.btnSend);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.routeName.setText(items.get(position).getName());

        // Each bind replaces the handlers, capturing this position; the track is looked up in
        // items at click time.
        viewHolder.btnSend.setVisibility(View.VISIBLE);
        viewHolder.btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrackItemListener.onSendClick(items.get(position));
            }
        });

        viewHolder.btnDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrackItemListener.onDriveClick(items.get(position));
            }
        });

        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrackItemListener.onDeleteClick(items.get(position));
            }
        });
        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrackItemListener.onEditClick(items.get(position));
            }
        });

        return convertView;
    }

    /**
     * Scans every track and keeps the last index whose id matches, or -1 when none does. Example:
     * ids [3, 9, 3] and id 3 give 2.
     */
    public int getItemPosition(long id) {
        int item = -1;
        int size = items.size();
        for (int i = 0; i < size; i ++) {
            if (items.get(i).getId() == id) {
                item = i;
            }
        }
        return item;
    }

    /**
     * Cached row views stored as the tag, so a reused row needs no new findViewById lookups.
     */
    private class ViewHolder {
        public TextView routeName;
        public Button btnDrive;
        public ImageButton btnDelete;
        public ImageButton btnEdit;
        public ImageButton btnSend;
    }

    public interface OnTrackItemListener {
        void onDriveClick(VTMTrack track);

        void onDeleteClick(VTMTrack track);

        void onEditClick(VTMTrack track);

        void onSendClick(VTMTrack track);
    }
}
