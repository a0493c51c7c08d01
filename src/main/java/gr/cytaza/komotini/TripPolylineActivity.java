package gr.cytaza.komotini;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Draws one rental's trip on a map. The argument "trip_polyline" is the JSON array of [lat,lng]
 * pairs that MapActivity sends to rental_polyline, e.g. "[[41.12,25.40],[41.121,25.401]]".
 */
public class TripPolylineActivity extends MyFragment {

    MapView mMapView;
    List<LatLng> points = new ArrayList<LatLng>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_trip_polyline, container, false);

        // With no argument the list is empty and the map shows no line.
        String trip_polyline = "[]";
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            trip_polyline = bundle.getString("trip_polyline", "[]");
        }
        // A pair that cannot be read ends the list there; the points read so far are still drawn.
        try {
            // Each pair is read as latitude first and longitude second.
            JSONArray coords = new JSONArray(trip_polyline);
            for (int i = 0; i < coords.length(); i++) {
                JSONArray pair = coords.getJSONArray(i);
                points.add(new LatLng(pair.getDouble(0), pair.getDouble(1)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The line takes the project colour when it parses, else the app colour.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // parseColor throws on an empty or unknown string such as "", so this default stays; a
        // value like "#FF0000" replaces it.
        int lineColor = ContextCompat.getColor(getContext(), R.color.appMainColor);
        try {
            lineColor = Color.parseColor(preferences.getString("ProjectColor", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int polylineColor = lineColor;

        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        // The MapView is given onCreate and onResume here; without them it draws nothing.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // Initialization runs before getMapAsync so that the map classes can be used in the
            // callback.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // With no points there is no line and the camera stays where it is. With 5 points
                // the camera uses index 2, and with 4 points it also uses index 2.
                if (points.isEmpty()) {
                    return;
                }
                // Width is 10 pixels.
                googleMap.addPolyline(new PolylineOptions().addAll(points).color(polylineColor).width(10));
                // The camera goes to the middle point of the trip.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(points.size() / 2), 15));
            }
        });

        return rootView;
    }
}
