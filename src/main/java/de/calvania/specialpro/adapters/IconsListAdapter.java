/*
 * Shows the drawable icons listed in GPXWayPoint.iconsId in a RecyclerView and keeps one position
 * selected. Tapping a row passes the holder's adapter position to selectItem, which stores it and
 * rebinds every row. The selected row gets a dark gray background and every other row gets white.
 * Callers read the selection back as a position or as the icon's resource id, and getItemPosition
 * maps a resource id back to its index.
 */
package de.calvania.specialpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;

import java.util.ArrayList;
import java.util.List;

public class IconsListAdapter extends RecyclerView.Adapter<IconsListAdapter.IconViewHolder> {

    private Context context;
    private List<Integer> iconList;
    private int selectedItem;

    public IconsListAdapter(Context context) {
        this.context = context;
        this.iconList = new ArrayList<>();
        this.selectedItem = 0;
        // This replaces the ArrayList created above with a reference to the shared
        // GPXWayPoint.iconsId list itself, so later changes to that list show up here.
        this.iconList = GPXWayPoint.iconsId;
        notifyDataSetChanged();
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_icon, null);

        return new IconViewHolder(listView);
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        // Entries are drawable resource ids, passed straight to setImageResource.
        holder.icon.setImageResource(iconList.get(position));
        if(selectedItem == position) {
            holder.container.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
        }
        else {
            holder.container.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return iconList.size();
    }

    //global methods

    public void selectItem(int position) {
        // Out-of-range positions fall back to the first icon. This includes -1, the RecyclerView
        // value for "no position".
        if(position >= 0 && position < iconList.size()) {
            selectedItem = position;
        }
        else {
            selectedItem = 0;
        }
        // A full rebind is needed because both the previously selected row and the new one change
        // background.
        notifyDataSetChanged();
    }

    public int getSelectedItemPosition() {
        return selectedItem;
    }

    public int getSelectedItem() {
        // Returns the resource id, not the position. On an empty list, get(0) throws
        // IndexOutOfBoundsException.
        return iconList.get(selectedItem);
    }

    public int getItemPosition(int id) {
        // The int is boxed, so indexOf compares by value. It returns -1 when the id is not in the
        // list.
        return iconList.indexOf(id);
    }


    //view holder

    public class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView icon;
        public RelativeLayout container;

        public IconViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            container = itemView.findViewById(R.id.container);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            selectItem(getAdapterPosition());
        }
    }

}
