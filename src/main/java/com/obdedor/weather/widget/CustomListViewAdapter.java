/*
 * Supplies list-view rows, one text row per entry of the given label list, and reuses inflated
 * rows by keeping a ViewHolder in each row's tag. Each getView call reads the "UseCurrentLocation"
 * preference; when it is set, row 0 shows the current-location string instead of its own label.
 */
package com.obdedor.weather.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdedor.weather.R;

import java.util.ArrayList;

public class CustomListViewAdapter extends BaseAdapter {

    /**
     * The caller's list itself is held, not a copy, so getCount and getItem see later changes to
     * it; a null list makes getCount throw.
     */
    public ArrayList<String> arrayCityData;
    ArrayList<Double> arrayCity_lat;
    ArrayList<Double> arrayCity_lng;
    Context context;
    RadioButton mSelectedRB;
    int selectedIndex = -1;

    /**
     * The row layout id is not stored: getView always inflates R.layout.list_item, and
     * selectedIndex always stays -1.
     */
    public CustomListViewAdapter(Context context, int layoutResId, ArrayList<String> array_city_data, ArrayList<Double> array_city_lat, ArrayList<Double> array_city_lng) {

        arrayCityData = array_city_data;
        arrayCity_lat = array_city_lat;
        arrayCity_lng = array_city_lng;
        this.context = context;
    }


    /*************
     * Size of the passed city list
     ************/
    public int getCount() {
        return arrayCityData.size();
    }

    public String getItem(int position) {
        return arrayCityData.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Shared by all getView calls and overwritten on each one, so it only holds the current row's
     * holder while that call runs.
     */
    ViewHolder holder = null;

    /*********
     * Create a holder Class to contain inflated xml file elements
     *********/
    private class ViewHolder {
        TextView txtTitle;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final String cityLabel = getItem(position);
        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a fresh row is inflated and tagged; a recycled row hands back its stored holder, so
        // findViewById runs once per row view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.singleitemId);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows must get the text of their new position too
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useCurrentLocation = preferences.getBoolean("UseCurrentLocation", false);
        // While the preference is on, the label at index 0 is never shown; every other position
        // shows its own label.
        if (useCurrentLocation && position == 0)
            holder.txtTitle.setText(R.string.str_current_loc);
        else
            holder.txtTitle.setText(cityLabel);

        return convertView;
    }
}
