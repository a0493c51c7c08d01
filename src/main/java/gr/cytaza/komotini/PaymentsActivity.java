/*
 * Fetches the signed-in user's payments from the API and lists them. onCreateView shows a blocking
 * dialog when there is no connection, then calls getPayments with the stored user id in every
 * case. getPayments posts that id with Basic authentication and, when the count is not "0", stores
 * the whole response in default shared preferences under "PaymentsTable". showPayments reads that
 * entry back, turns each element of the "payments" array into a Payments object for a
 * PaymentsAdapter, then removes the entry so each response is shown once.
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
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsActivity extends MyFragment {

    /**
     * Reused across loads; showPayments clears it only after the stored JSON parses, so a failed
     * parse leaves the previous entries in place.
     */
    List<Payments> payments = new ArrayList<Payments>();
    JSONObject payments_json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ApiHelper receives the activity here, before getHeaders reads the API credentials from
        // it.
        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_payments, container, false);

        // The dialog does not stop the load: getPayments still runs below, and its error listener
        // stays silent while offline so that only this dialog is shown.
        if(!isNetworkAvailable()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            // The only button replaces this fragment with UserActivity and records the change on
            // the back stack, so Back returns here; setCancelable(false) leaves this button as the
            // only way to close the dialog.
            alert.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    transaction.commit();
                }
            });
            AlertDialog a = alert.create();
            a.setTitle(getResources().getString(R.string.code_connection_error));
            a.setMessage(getResources().getString(R.string.code_need_internet_to_see_payments));
            a.setIcon(R.drawable.nowifi);
            a.setCancelable(false);
            a.show();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When no user id is stored, "0" is sent as the id.
        String userid = pref.getString("UserID", "0");

        getPayments(v, userid);

        return v;
    }

    public void getPayments(View v, String userid) {

        // Both listeners dismiss this modal dialog before their isAdded check, so it cannot
        // outlive a fragment that was detached while the request ran.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        // The path is appended to the stored "api_url" value exactly as stored.
        String payment_url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/payment";
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userid);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (
                        Request.Method.POST,
                        payment_url,
                        json,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                progress.dismiss();
                                if (!isAdded()) return;

                                try {
                                    // A response without "count" throws JSONException here; it is
                                    // caught, so showPayments still runs.
                                    String count = response.getString("count");

                                    // Count is compared as text. A count of "0" stores nothing, so
                                    // showPayments finds no entry, its default "0" does not parse
                                    // as a JSON object, and the list is not rebuilt.
                                    if(!count.equals("0")) {

                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString("PaymentsTable",response.toString());
                                        editor.apply();
                                    }
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs after success and after a parse failure alike; it reads
                                // whatever "PaymentsTable" holds, which is normally nothing unless
                                // this response was just stored.
                                showPayments(v);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progress.dismiss();
                                error.printStackTrace();
                                // Offline, the no-network dialog has already told the user.
                                if (!isAdded() || !isNetworkAvailable()) return;
                                showDialog(R.string.code_connection_error, R.string.code_error_network, R.drawable.nowifi);
                            }
                        }
                ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Authentication for API
                String authentication = ApiHelper.getAPI_username()+":"+ApiHelper.getAPI_password();
                // NO_WRAP keeps the Base64 credentials on one line, because a line break inside a
                // header value would break the request.
                String auth = "Basic " + Base64.encodeToString(authentication.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);

                return params;
            }


        };

        // Timeout in milliseconds; with zero retries the request is tried once, so a server slower
        // than 20 seconds leads to the error listener.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        RequestQueue requestQueue = getRequestQueue(getContext());
        requestQueue.add(jsonObjectRequest);
    }

    public void showPayments(View v) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String paymentsstring = pref.getString("PaymentsTable","0");

        Log.wtf("PaymentsTable", paymentsstring);

        try {
            payments_json = new JSONObject(paymentsstring);
            payments.clear();

            // The loop runs to "count" read as an integer, not to the array length: a count of 3
            // reads indexes 0, 1 and 2, while a count larger than the array makes getJSONObject
            // throw, and the adapter is not set for that response.
            for(int i = 0; i < Integer.parseInt(payments_json.getString("count")); i++) {
                // Every element must carry all seven keys; getString throws on a missing one and
                // the whole list for this response is abandoned.
                String payment_id = payments_json.getJSONArray("payments").getJSONObject(i).getString("id");
                String payment_date = payments_json.getJSONArray("payments").getJSONObject(i).getString("date");
                String payment_amount = payments_json.getJSONArray("payments").getJSONObject(i).getString("amount");
                String payment_type = payments_json.getJSONArray("payments").getJSONObject(i).getString("payment_type");
                String payment_transaction_type = payments_json.getJSONArray("payments").getJSONObject(i).getString("transaction_type");
                String payment_desc = payments_json.getJSONArray("payments").getJSONObject(i).getString("desc");
                String payment_paid = payments_json.getJSONArray("payments").getJSONObject(i).getString("paid");

                Payments p = new Payments(payment_id, payment_date, payment_amount, payment_type, payment_transaction_type, payment_desc, payment_paid);
                payments.add(p);
            }
            ListView listview = (ListView) v.findViewById(R.id.payments_list);
            // A new adapter is built on each successful load and holds this same list and
            // fragment.
            PaymentsAdapter adapter = new PaymentsAdapter(payments, this);
            listview.setAdapter(adapter);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        // The entry is removed whether or not parsing worked, and commit writes it before
        // returning, so the next call only sees a newer response.
        SharedPreferences.Editor editor2 = pref.edit();
        editor2.remove("PaymentsTable");
        editor2.commit();
    }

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

    /**
     Check if there is any connectivity
     @return boolean */
    @Override
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network; that case counts as
        // offline, as does a network that exists but is not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


}
