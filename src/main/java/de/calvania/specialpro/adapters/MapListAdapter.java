/*
 * Lists Country entries with flag, name and a status label, where only the row at the selected
 * index shows the "selected" text. Selection starts at index 0. setSelected stores any index and
 * refreshes, and getSelected reads the list at that index.
 */
package de.calvania.specialpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.files.Country;

import java.util.ArrayList;
import java.util.List;

public class MapListAdapter extends BaseAdapter {

    private Context context;
    private List<Country> items;
    private int selected = 0;

    public MapListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void add(Country item) {
        // Does not call notifyDataSetChanged, so a list already on screen updates only on the next
        // refresh, for example from setSelected.
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Country getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_map, null);
            holder = new ViewHolder();
            holder.countryFlag = view.findViewById(R.id.countryFlag);
            holder.countryName = view.findViewById(R.id.countryName);
            holder.countryState = view.findViewById(R.id.countryState);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Country item = getItem(position);
        holder.countryName.setText(item.getNameResource());
        holder.countryFlag.setImageResource(item.getFlagResource());
        if (position == selected) {
            holder.countryState.setText(context.getString(R.string.map_selector_map_selected));
        } else {
            // Cleared explicitly because a recycled view still holds the previous row's label.
            holder.countryState.setText("");
        }
        return view;
    }

    public Country getSelected() {
        // Throws IndexOutOfBoundsException when the list is empty or the stored index is out of
        // range.
        return items.get(selected);
    }

    public void setSelected(int selected) {
        // No range check is done here, so an invalid index only fails later in getSelected.
        this.selected = selected;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public AppCompatImageView countryFlag;
        public AppCompatTextView countryName;
        public AppCompatTextView countryState;
    }

}
