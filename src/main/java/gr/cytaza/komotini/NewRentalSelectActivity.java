/*
 * On click the screen checks for a network, opens a progress dialog, and POSTs the stored UserID
 * with the trimmed bike code as bike_label to rental_add, using Basic auth through MyFragment's
 * shared queue. A reply with a non-"0" count has its first rental written under the four
 * TheRental... keys, which MyFragment.checkUserRentals also fills, and a new map replaces this
 * screen. A count of "0" or a malformed reply shows rental_new_failure, while a network or HTTP
 * error shows code_error_network. In both cases the user stays here to try another code.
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
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a rental: the user types the bike's code, rental_add is POSTed, and the rental returned
 * is stored under the TheRental... keys that MapActivity reads for its rental panel.
 */
public class NewRentalSelectActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before any click can build a request, so ApiHelper is set up before getHeaders
        // reads the credentials.
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_new_rental_select, container, false);

        // Captured as final for the click handler and the reply handler, which both read or write
        // it.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final EditText bike_code = (EditText) rootView.findViewById(R.id.input_bike_code);
        Button btn_start_rental = (Button) rootView.findViewById(R.id.btn_start_rental);
        // An empty or malformed ProjectColor throws in parseColor and the layout colour stays.
        try {
            btn_start_rental.setBackgroundColor(Color.parseColor(preferences.getString("ProjectColor", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_start_rental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the progress dialog opens, so none is left showing when offline.
                if (!isNetworkAvailable()) {
                    showDialog(R.string.code_connection_error, R.string.code_error_network, R.drawable.nowifi);
                    return;
                }
                // Both callbacks dismiss it before their isAdded check, so it never outlives the
                // request.
                final ProgressDialog progress = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.code_loading),
                        getResources().getString(R.string.code_please_wait));
                String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/rental_add";
                JSONObject data = new JSONObject();
                try {
                    // There is no sign-in check here: without a stored user the default "0" is
                    // sent and the reply decides.
                    data.put("user_id", preferences.getString("UserID", "0"));
                    // Trimmed so stray spaces around the typed code aren't sent; an empty field
                    // goes out as an empty label.
                    data.put("bike_label", bike_code.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                progress.dismiss();
                                // Past this point, showDialog and the fragment manager need the
                                // fragment attached.
                                if (!isAdded()) return;
                                Log.wtf("RESPONSE", response.toString());
                                try {
                                    // count "0" means the backend refused the rental (unknown or
                                    // undocked bike, an open rental, an unverified user).
                                    if (!response.getString("count").equals("0")) {
                                        // Only the first rental in the array is used. A missing
                                        // array throws and shows the failure dialog.
                                        JSONObject rental = response.getJSONArray("rentals").getJSONObject(0);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // If any field is missing, getString throws before commit,
                                        // so no partial rental is stored.
                                        editor.putString("TheRentalID", rental.getString("id"));
                                        editor.putString("TheRentalDateStart", rental.getString("date_start"));
                                        editor.putString("TheRentalBikeLabel", rental.getString("bike_label"));
                                        editor.putString("TheRentalStationLabel", rental.getString("station_start_label"));
                                        // commit writes synchronously, so the keys are on disk
                                        // before the map is shown.
                                        editor.commit();
                                        // Back to the map, which shows the rental panel for the stored rental.
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        // Pushed on the back stack, so Back returns to this code
                                        // entry screen.
                                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                        ft.commit();
                                    } else {
                                        showDialog(R.string.code_fail, R.string.rental_new_failure, R.drawable.user_not_found);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showDialog(R.string.code_fail, R.string.rental_new_failure, R.drawable.user_not_found);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progress.dismiss();
                                if (!isAdded()) return;
                                error.printStackTrace();
                                // Also reached on HTTP error statuses and the 20-second timeout.
                                showDialog(R.string.code_fail, R.string.code_error_network, R.drawable.nowifi);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                        // The Basic auth value is "username:password" in Base64, with NO_WRAP so
                        // no line break ends up in the header.
                        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", auth);
                        return headers;
                    }
                };
                // One attempt only: a retried rental_add could start a second rental.
                request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Queued on MyFragment's single static queue.
                getRequestQueue(getContext()).add(request);
            }
        });

        return rootView;
    }
}
