/*
 * Fetches station availability from the API and shows it as a list. onCreateView warns when
 * offline, with OK leading to MapActivity, and then calls getStations in every case. getStations
 * POSTs to the availability endpoint and, unless count is "0", stores the raw response under
 * StationsTable in the default preferences. showStations then reads that entry back, turns each
 * station into a Stations object, binds the list to a new StationsAdapter and removes the entry
 * again. The preferences entry hands the data from one method to the other, so showStations must
 * run after the response has been written.
 */
package gr.cytaza.komotini;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsActivity extends MyFragment {

    /**
     * Cleared before each rebuild, so each call to showStations lists the stations once.
     */
    List<Stations> stations = new ArrayList<>();
    /**
     * The JSON parsed from StationsTable during the most recent showStations call.
     */
    JSONObject stations_json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_stations, container, false);
        // check for internet
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // OK closes the dialog and replaces this screen with MapActivity, which is
                    // added to the back stack.
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new MapActivity())
                            .addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
            alertDialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_stations));
            alertDialog.setIcon(R.drawable.nowifi);
            alertDialog.show();
        }
        //Load the stations
        getStations(rootView);
        return rootView;
    }
    /**
     * Shows a blocking progress dialog and queues a POST with no body. Each response path closes
     * that dialog first.
     */
    public void getStations(final View rootView){
        final ProgressDialog progress = ProgressDialog.show(getContext(),
                getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/availability/20";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                //On success...
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        // If the fragment was detached while waiting, nothing is stored or shown,
                        // because showStations needs a context and the root view.
                        if (!isAdded()) return;
                        // save locations into memory
                        try {
                            // A count of "0" leaves StationsTable unwritten. A missing count
                            // throws and is printed. In both cases showStations still runs.
                            if(!response.getString("count").equals("0")) {
                                SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor stationsPrefsEditor = appPreferences.edit();
                                // apply makes the value visible in memory at once, so the
                                // showStations call just below can read it.
                                stationsPrefsEditor.putString("StationsTable", response.toString());
                                stationsPrefsEditor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showStations(rootView);
                    }
                },
                //On failure...
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the progress dialog closes and no list is built; a network
                        // error is shown, unless offline, where the no-network dialog has already
                        // told the user.
                        progress.dismiss();
                        error.printStackTrace();
                        if (!isAdded() || !isNetworkAvailable()) return;
                        showDialog(R.string.code_connection_error, R.string.code_error_network, R.drawable.nowifi);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String USERNAME = ApiHelper.getAPI_username();
                String PASSWORD = ApiHelper.getAPI_password();
                String creds = String.format("%s:%s", USERNAME, PASSWORD);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };
        // The timeout is 20000 ms with no retries. After that the error listener closes the
        // progress dialog.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = getRequestQueue(getContext());
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * Reads StationsTable back, rebuilds the station list from it, binds a new StationsAdapter to
     * the list view and deletes the stored entry.
     */
    public void showStations(final View rootView) {
        // Get stations from preferences
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When nothing was stored, the default "0" is not a JSON object. Parsing then throws
        // before the list is cleared, so the adapter gets the list as any earlier call left it,
        // which is empty on the first call.
        String StationsTable = appPreferences.getString("StationsTable", "0");
        // get stations JSON
        try {
            stations_json = new JSONObject(StationsTable);
            // The list is cleared only after parsing succeeds, so stations from an earlier call
            // are not listed twice.
            stations.clear();
            // Walks the keys of the "stations" object. Each entry must have station_id, available,
            // spaces, label, lat and lng. A missing field throws and ends the loop, keeping the
            // stations added so far.
            Iterator<String> iter = stations_json.getJSONObject("stations").keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String station_id = stations_json.getJSONObject("stations").getJSONObject(key).getString("station_id");
                String station_available = stations_json.getJSONObject("stations").getJSONObject(key).getString("available");
                String station_spaces = stations_json.getJSONObject("stations").getJSONObject(key).getString("spaces");
                String station_label = stations_json.getJSONObject("stations").getJSONObject(key).getString("label");
                String lat = stations_json.getJSONObject("stations").getJSONObject(key).getString("lat");
                String lng = stations_json.getJSONObject("stations").getJSONObject(key).getString("lng");
                //construct stations object
                final Stations station = new Stations(station_id, station_label, station_available, station_spaces, lat, lng);
                // Binding Resources
                stations.add(station);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ListView listView = (ListView)rootView.findViewById(R.id.stations_list);
        // A new adapter is set on every call, with this fragment passed in alongside the list.
        listView.setAdapter(new StationsAdapter(stations, this));
        //remove used preferences
        SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
        appPreferencesEditor.remove("StationsTable");
        // commit writes synchronously, so the entry is gone before the method returns. Any later
        // showStations call needs a fresh getStations response first.
        appPreferencesEditor.commit();
    }

    /**
     * Lifecycle overrides that only call the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when there is an active network that reports connected. It needs an
        // attached fragment, because getContext is called on it directly.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
