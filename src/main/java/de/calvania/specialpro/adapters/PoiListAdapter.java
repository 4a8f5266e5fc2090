/*
 * Shows waypoints as rows with an icon, a name, and delete and edit buttons; button taps go to a
 * listener supplied by the owner. The adapter keeps the list it is given, not a copy, so
 * removeItem and updatePoi change the caller's list as well. Both of them then refresh the view.
 */
package de.calvania.specialpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;

import java.util.List;

public class PoiListAdapter extends BaseAdapter {
    private Context context;
    private List<GPXWayPoint> pointsList;
    private PoisListActionListener listener;


    public PoiListAdapter(Context context, List<GPXWayPoint> pointsList, PoisListActionListener listener) {
        this.context = context;
        this.pointsList = pointsList;
        this.listener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pointsList.size();
    }

    @Override
    public GPXWayPoint getItem(int position) {
        return pointsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so these ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A row is inflated only when there is none to reuse; the holder keeps its child views in
        // the row's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_poi, null);
            holder = new ViewHolder();
            holder.imgPoiType = (ImageView) convertView.findViewById(R.id.imgPoiType);
            holder.poiName = (TextView) convertView.findViewById(R.id.poiName);
            holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
            holder.btnEdit = (ImageButton) convertView.findViewById(R.id.btnEdit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GPXWayPoint poist = getItem(position);
        holder.poiName.setText(poist.getName());
        // If setting the icon throws, the row shows the generic waypoint image instead.
        try {
            holder.imgPoiType.setImageResource(poist.getIconResource());
        } catch (Exception e) {
            holder.imgPoiType.setImageResource(R.drawable.way_point);
        }

        // The listeners are set again on each bind, so a recycled row acts on the point it now
        // shows rather than an earlier one.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeletePois(poist);
            }
        });

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEditPois(poist);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public ImageView imgPoiType;
        public TextView poiName;
        public ImageButton btnDelete;
        public ImageButton btnEdit;
    }

    public void removeItem(GPXWayPoint item) {
        // Removal goes by equals; an item not in the list leaves both the list and the view
        // unchanged.
        if (pointsList.contains(item)) {
            pointsList.remove(item);
            notifyDataSetChanged();

        }
    }

    public void updatePoi(GPXWayPoint poi) {
        for (GPXWayPoint element : pointsList) {
            // Replaces the first element whose id matches under ==. With no match the list stays
            // as it is, but the view is still told to refresh.
            if (element.getId() == poi.getId()) {
                pointsList.set(pointsList.indexOf(element), poi);
                break;
            }
        }


        notifyDataSetChanged();
    }

    /**
     * Implemented by the owner, which carries out the delete or edit for the tapped row.
     */
    public interface PoisListActionListener {
        public void onDeletePois(GPXWayPoint poi);
        public void onEditPois(GPXWayPoint poi);
    }
}
