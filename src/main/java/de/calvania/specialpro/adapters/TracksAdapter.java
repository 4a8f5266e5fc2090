/*
 * Lists Track items in rows with drive, delete, edit and send buttons, and forwards each click to
 * an OnTrackItemListener along with that row's item. The mutators only change the list and never
 * redraw it, so the caller must call notifyDataSetChanged afterwards. getItemPosition maps a track
 * id back to a row index.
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
import de.calvania.specialpro.models.routes.Track;

import java.util.ArrayList;
import java.util.List;

public class TracksAdapter extends BaseAdapter {

    private Context context;
    private List<Track> items;
    private OnTrackItemListener onTrackItemListener;

    public TracksAdapter(Context context) {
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
     * Removes the first element equal to item; an absent item leaves the list unchanged.
     */
    public void removeItem(Track item) {
        if (items.contains(item)) {
            items.remove(item);
        }
    }

    public void addItem(Track item) {
        items.add(item);
    }

    /**
     * Keeps the given list itself rather than a copy, so changes the caller later makes to it
     * appear after the next refresh.
     */
    public void setTracks(List<Track> tracks) {
        items = tracks;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Track getItem(int i) {
        return items.get(i);
    }

    /**
     * The position doubles as the id, so ids shift when items are added or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent, so layout params on the row's root element are not applied.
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
        viewHolder.routeName.setText(items.get(position).getName_());

        // Handlers are set again on every bind and capture this position; the item is read from
        // items only when the button is clicked.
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
     * Linear scan that keeps the last match, or returns -1 when none matches. Example: ids [5, 7,
     * 5] and id 5 give 2.
     */
    public int getItemPosition(int id) {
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
     * Holds the row's views in the tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public TextView routeName;
        public Button btnDrive;
        public ImageButton btnDelete;
        public ImageButton btnEdit;
        public ImageButton btnSend;
    }

    public interface OnTrackItemListener {
        void onDriveClick(Track track);

        void onDeleteClick(Track track);

        void onEditClick(Track track);

        void onSendClick(Track track);
    }
}
