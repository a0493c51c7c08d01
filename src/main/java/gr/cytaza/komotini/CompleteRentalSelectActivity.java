/*
 * Fills a spinner with StringWithTag items built from the cached StationsInfo reply. On click it
 * sends rental_id and the picked item's tag as station_id to rental_end, through the shared
 * MyFragment queue with Basic auth. The guards run in order, network first and then a selected
 * station, so the progress dialog opens only when a request will really be sent. Both Volley
 * callbacks close that dialog before checking isAdded, and every failure ends in
 * MyFragment.showDialog with the user left here. TheRentalID is shared through the default
 * preferences with NewRentalSelectActivity and MyFragment.checkUserRentals, which write it.
 */
package gr.cytaza.komotini;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

/**
 * Ends the open rental: the end station is picked from the stations stored in StationsInfo,
 * rental_end is POSTed, and on success TheRentalID goes back to "0" and the rating screen opens.
 */
public class CompleteRentalSelectActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before any click can build a request, so ApiHelper is set up by the time getHeaders
        // reads its username and password.
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_complete_rental_select, container, false);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // One entry per station, the label shown and the station_id as tag. StationsInfo defaults
        // to "0", which does not parse, and the list stays empty.
        List<StringWithTag> stations = new ArrayList<StringWithTag>();
        try {
            // StationsInfo holds the whole availability reply stored by MainActivity.getStations.
            // A reply without a "stations" object throws here, and an entry missing label or
            // station_id stops the loop but keeps the stations already added.
            JSONObject stations_json = new JSONObject(preferences.getString("StationsInfo", "0")).getJSONObject("stations");
            Iterator<String> keys = stations_json.keys();
            while (keys.hasNext()) {
                JSONObject station = stations_json.getJSONObject(keys.next());
                // The tag keeps the station_id, which onClick sends back. The spinner displays
                // each item's toString(), in the order keys() yields them.
                stations.add(new StringWithTag(station.getString("label"), station.getString("station_id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Spinner end_station = (Spinner) rootView.findViewById(R.id.spinner_end_station);
        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(getContext(), android.R.layout.simple_spinner_item, stations);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        end_station.setAdapter(adapter);

        Button btn_complete_rental = (Button) rootView.findViewById(R.id.btn_complete_rental);
        // An empty or malformed ProjectColor throws in parseColor and the layout colour stays.
        try {
            btn_complete_rental.setBackgroundColor(Color.parseColor(preferences.getString("ProjectColor", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_complete_rental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable()) {
                    showDialog(R.string.code_connection_error, R.string.code_error_network, R.drawable.nowifi);
                    return;
                }
                // getSelectedItem() returns null when the adapter is empty, which happens whenever
                // StationsInfo did not parse.
                StringWithTag selected = (StringWithTag) end_station.getSelectedItem();
                if (selected == null) {
                    showDialog(R.string.code_fail, R.string.rental_no_station, R.drawable.user_not_found);
                    return;
                }
                // Captured as final before the request, because the success handler resets the
                // preference to "0" yet still hands this id to the rating screen. With no open
                // rental stored, "0" is sent as is.
                final String rentalID = preferences.getString("TheRentalID", "0");
                final ProgressDialog progress = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.code_loading),
                        getResources().getString(R.string.code_please_wait));
                // api_url comes from SecurePreferences, seeded by MainActivity.storeSettings.
                String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/rental_end";
                JSONObject data = new JSONObject();
                try {
                    data.put("rental_id", rentalID);
                    data.put("station_id", selected.tag.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Dismissed before the isAdded check, so the dialog closes even
                                // when the user has already left this screen.
                                progress.dismiss();
                                // getResources() throws on a detached fragment, and both
                                // showDialog and the rating screen transaction need it.
                                if (!isAdded()) return;
                                Log.wtf("RESPONSE", response.toString());
                                try {
                                    // count is compared as a string, so any value but "0" counts
                                    // as success. A reply without count throws and lands in the
                                    // failure dialog below.
                                    if (!response.getString("count").equals("0")) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("TheRentalID", "0");
                                        // commit writes synchronously, so the preference file
                                        // already holds "0" when the rating screen replaces this
                                        // one.
                                        editor.commit();
                                        RateRentalActivity rateAct = new RateRentalActivity();
                                        Bundle bundle = new Bundle();
                                        // The rating screen gets the closed rental's id under
                                        // "rentalID" in its arguments, since the preference no
                                        // longer holds it.
                                        bundle.putString("rentalID", rentalID);
                                        rateAct.setArguments(bundle);
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        // Pushed on the back stack, so Back returns to this
                                        // end-station screen.
                                        ft.replace(R.id.content_fragment, rateAct).addToBackStack(null);
                                        ft.commit();
                                    } else {
                                        showDialog(R.string.code_fail, R.string.rental_complete_failure, R.drawable.user_not_found);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showDialog(R.string.code_fail, R.string.rental_complete_failure, R.drawable.user_not_found);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progress.dismiss();
                                if (!isAdded()) return;
                                error.printStackTrace();
                                // HTTP error statuses and the 20-second timeout reach here too,
                                // and show the same network message as being offline.
                                showDialog(R.string.code_fail, R.string.code_error_network, R.drawable.nowifi);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                        // Basic auth sends "username:password" in Base64, with NO_WRAP keeping the
                        // header value free of line breaks.
                        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", auth);
                        return headers;
                    }
                };
                // One attempt only: a retried rental_end would be charged against a closed rental.
                request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Goes through the one static queue from MyFragment, created on first use.
                getRequestQueue(getContext()).add(request);
            }
        });

        return rootView;
    }
}
