/*
 * Backs the stations list with the list passed in and uses the row position as the item id.
 * getView inflates a fresh row on every call and fills in the label, bikes and spaces. A tap
 * stores the station's coordinates in the default SharedPreferences and then swaps in a new
 * MapActivity through the owning StationsActivity's fragment manager, on the back stack. The
 * coordinates are written before the transaction, so they are already stored when the map is
 * created.
 */
package gr.cytaza.komotini;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one row per station: label, bikes docked and free spaces. A tap opens the map centred
 * on that station.
 */
public class StationsAdapter extends BaseAdapter {

    /**
     * This empty list is replaced by the constructor's argument, so it only matters if the field
     * is read before construction ends.
     */
    private List<Stations> stations = new ArrayList<Stations>();
    private StationsActivity activity;

    public StationsAdapter(List<Stations> stations, StationsActivity activity) {
        super();
        // The list is kept as given, so getCount and getView read whatever it holds at the time
        // they are called.
        this.stations = stations;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row. attachToRoot is false because
        // the list view adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stations_adapter_item, parent, false);

        // Final so that the click listener below can read this station when the row is tapped.
        final Stations item = stations.get(position);

        ((TextView) view.findViewById(R.id.station_label)).setText(item.getStationLabel());
        // Worded as the map's info window words the bikes: none, one, or a number of them.
        String bikes = item.getStationAvailableBikes();
        ((TextView) view.findViewById(R.id.station_bikes)).setText(bikes.equals("0") ? view.getResources().getString(R.string.code_no_available_bikes_label)
                : bikes + " " + view.getResources().getString(bikes.equals("1") ? R.string.code_available_bike_label : R.string.code_available_bikes_label));
        ((TextView) view.findViewById(R.id.station_spaces)).setText(item.getStationAvailableSpaces() + " " + view.getResources().getString(R.string.code_available_spaces));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map reads this pair once for its camera and then resets it to "0".
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit();
                // Stored as the strings the station returns, in the same keys the map reads for
                // its camera.
                editor.putString("StationLat", item.getStationLat());
                editor.putString("StationLng", item.getStationLng());
                editor.apply();

                // The fragment manager comes from the owning StationsActivity, not from the row's
                // context.
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                transaction.commit();
            }
        });

        return view;
    }
}
