/*
 * Shows the user's rental history with totals, and hides the new-rental controls while a rental is
 * still open. onCreateView binds the views, warns when offline, reads UserID from default
 * preferences and calls getRentals. When a reply has a nonzero count, getRentals stores the whole
 * reply in default preferences under "RentalsTable" and then calls showRentals. showRentals reads
 * that key back, rebuilds the list and totals, binds a RentalsAdapter, and removes the key. The
 * key therefore hands data from the response to the renderer, and each stored reply is rendered
 * once.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RentalsActivity extends MyFragment {

    /**
     * Cleared and refilled by showRentals. The same list object is passed to RentalsAdapter, which
     * reads it directly.
     */
    List<Rentals> rentals = new ArrayList<Rentals>();
    JSONObject rentals_json;
    /**
     * Both totals are reset and recomputed on each successful parse in showRentals. total_distance
     * is the sum of each rental's integer "distance".
     */
    int total_rentals = 0;
    int total_distance = 0;
    /**
     * These total rows are made visible only when at least one rental has been parsed.
     */
    public LinearLayout total_rentals_ll;
    public LinearLayout total_distance_ll;
    public TextView tv_total_rentals;
    public TextView tv_total_distance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before getRentals, whose request headers take the user name and password from
        // ApiHelper.
        ApiHelper.setupContext(getActivity());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_rentals, container, false);

        total_rentals_ll = (LinearLayout) view.findViewById(R.id.total_rentals_ll);
        total_distance_ll = (LinearLayout) view.findViewById(R.id.total_distance_ll);

        tv_total_rentals = (TextView) view.findViewById(R.id.total_rentals);
        tv_total_distance = (TextView) view.findViewById(R.id.total_distance);

        // The no-network dialog does not stop the request below. getRentals still runs, and its
        // error listener then only closes the progress dialog.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Replaces the content fragment with UserActivity and adds the change to the
                    // back stack, so Back returns to this screen.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations( R.anim.enter,  R.anim.exit, R.anim.pop_enter,  R.anim.pop_exit);
                    UserActivity userActivity = new UserActivity();
                    transaction.replace(R.id.content_fragment, userActivity).addToBackStack(null);
                    transaction.commit();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_rentals));
            alert.setIcon(R.drawable.nowifi);
            alert.show();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // "0" is used when no UserID is stored, and it is still sent to the server.
        String userID = sharedPreferences.getString("UserID", "0");

        getRentals(view, userID);

        return view;
    }

    /**
     * Posts {"user_id": userID} to api_url + "/mobile/v2/rental" with Basic auth. On any reply it
     * renders from preferences. On a network error it closes the progress dialog and, when online,
     * shows a network error; the list stays empty.
     */
    public void getRentals(final View view, final String userID) {
        // Dismissed first thing in both the success and the error listener.
        final ProgressDialog dialog = ProgressDialog.show(getContext(),
                getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = api_url + "/mobile/v2/rental";

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", userID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before the isAdded check, so it closes even when
                        // the fragment has been detached while the request was in flight.
                        dialog.dismiss();
                        if (!isAdded()) return;
                        // A reply with count "0" writes nothing, so showRentals then finds no
                        // stored table. A missing "count" key throws into the catch, and
                        // showRentals still runs.
                        try {
                            //-If response has rental data then save it in shared memory and show it
                            if (!response.getString("count").equals("0")) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("RentalsTable", response.toString());
                                editor.apply();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Called for every successful reply, including count "0", whose render
                        // parses the "0" default and changes nothing.
                        showRentals(view);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        error.printStackTrace();
                        // Offline, the no-network dialog has already told the user.
                        if (!isAdded() || !isNetworkAvailable()) return;
                        showDialog(R.string.code_connection_error, R.string.code_error_network, R.drawable.nowifi);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String username = ApiHelper.getAPI_username();
                String password = ApiHelper.getAPI_password();
                String creds = String.format("%s:%s",username,password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // 20000 ms timeout and zero retries, so the POST is sent only once.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The app's one request queue is shared by every call.
        getRequestQueue(getContext()).add(jsonObjReq);
    }

    public void showRentals(View view) {
        //-Init some buttons
        Button bt_rent = (Button)view.findViewById(R.id.btn_rent);
        Button bt_scanqr = (Button)view.findViewById(R.id.btn_scanqr);
        // Both open the new rental screen, where the code printed on the bike is typed.
        View.OnClickListener newRental = new View.OnClickListener() {
            public void onClick(View v) {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new NewRentalSelectActivity()).addToBackStack(null);
                ft.commit();
            }
        };
        bt_rent.setOnClickListener(newRental);
        bt_scanqr.setOnClickListener(newRental);
        TextView text_newrental = (TextView) view.findViewById(R.id.text_newrental);
        View hr_line = view.findViewById(R.id.hr_line);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With no stored table, the "0" default is not a JSON object, so new JSONObject throws.
        // The catch then runs with returned still "1", and the list, totals and buttons stay as
        // they were.
        String RentalsTable = sharedPreferences.getString("RentalsTable","0");
        Log.wtf("RentalsTable", RentalsTable);
        // Stays "1" unless some rental has an end station label of "-". It decides both here and
        // in the catch whether the new-rental controls are hidden.
        String returned = "1";
        try {
            rentals_json = new JSONObject(RentalsTable);
            Log.wtf("rentals_json", rentals_json.toString());
            rentals.clear();
            total_rentals = 0;
            total_distance = 0;

            // "count" is used as the array length and parsed again on each pass. If the array is
            // shorter, getJSONObject throws and the catch runs before the adapter is bound,
            // leaving the rentals added so far in the list.
            for (int i=0; i < Integer.parseInt(rentals_json.getString("count")); i++) {
                // Every field is read with getString, so a missing key in any rental ends the loop
                // through the catch.
                String ruser_id    = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("user_id");
                String rdate_start = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("date_start");
                String rdate_end   = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("date_end");
                String rstart_label    = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("station_start_label");
                String rend_label      = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("station_end_label");
                String rduration   = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("duration");
                String rdistance   = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("distance");
                String rcost       = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("cost");
                String rid         = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("id");
                String rbike       = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("bike_label");
                String rreturned   = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("returned");
                String rrate       = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("rate");
                String rpolyline   = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("trip_polyline");

                Rentals mrental = new Rentals(ruser_id, rdate_start, rdate_end, rstart_label, rend_label, rduration, rdistance, rcost, rid, rbike, rreturned, rrate, rpolyline);

                rentals.add(mrental);

                // An end label of "-" marks a rental still in progress, and one such rental is
                // enough to hide the controls. The separate "returned" field only drives how
                // RentalsAdapter draws the row.
                if (rentals_json.getJSONArray("rentals").getJSONObject(i).getString("station_end_label").equals("-"))
                    returned="0";

                total_rentals++;
                // For example, distances 1200 and 800 give 2000, shown below as 2.0 followed by
                // the km label.
                total_distance+=Integer.parseInt(rdistance);
            }

            if (!returned.equals("1")) {
                //-Hide new rental buttons
                bt_rent.setVisibility(View.GONE);
                bt_scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr_line.setVisibility(View.GONE);
            }

            ListView rentals_list = (ListView)view.findViewById(R.id.rentals_list);
            // The adapter gets this fragment so its rows can open other screens through the
            // fragment's FragmentManager.
            RentalsAdapter adapter = new RentalsAdapter(rentals, RentalsActivity.this);
            rentals_list.setAdapter(adapter);

            if (total_rentals > 0) {
                total_rentals_ll.setVisibility(View.VISIBLE);
                total_distance_ll.setVisibility(View.VISIBLE);

                tv_total_rentals.setText(String.valueOf(total_rentals));

                // Divides by 1000.0 for display: 1234 gives 1.234 and 2000 gives 2.0.
                Double dKM = Math.round(total_distance)/1000.0;
                String strKM = String.valueOf(dKM);

                tv_total_distance.setText(strKM+view.getResources().getString(R.string.activity_km));

            }

        } catch (JSONException e) {
            //-If a rental is still open then hide the new rental buttons
            if (!returned.equals("1")) {
                // returned can be "0" here only when an open rental was read before the exception.
                bt_rent.setVisibility(View.GONE);
                bt_scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr_line.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }

        //-Clear old rentals data
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is removed after every render, so a later showRentals without a fresh nonzero
        // reply falls back to the "0" default. commit writes at once, unlike the apply used in
        // getRentals.
        editor.remove("RentalsTable");
        editor.commit();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when there is an active network that reports being connected. It is
        // checked both before the request and in its error listener.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
