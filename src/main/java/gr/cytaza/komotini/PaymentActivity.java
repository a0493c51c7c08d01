/*
 * Takes the user through one top-up: it opens the provider's page with the stored amount and waits
 * for its result. When that page returns RESULT_OK with data, onActivityResult builds a JSON body
 * from the stored user id and amount and from four transaction extras in the returned Intent, then
 * POSTs it with Basic auth. A "count" other than "0" means the payment was recorded: the first
 * user's balance is saved as UserBalance and the payments list replaces this screen. PaymentAmount
 * is read both at launch and at recording, so it must not change between the two.
 */
package gr.cytaza.komotini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
 * Top up: opens the payment provider's page (PaymentWVActivity) for the PaymentAmount chosen in
 * SelectPriceActivity, then records the returned transaction with "payment_add".
 */
public class PaymentActivity extends MyFragment {

    /**
     * Tags the provider launch so that onActivityResult handles only this result and returns early
     * for any other request code.
     */
    static final int PAYMENT_REQUEST = 1001;

    /**
     * The provider page is opened once per instance, not again when the view is recreated from
     * the back stack or from saved state.
     */
    boolean payment_started = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View rootView = inflater.inflate(R.layout.activity_payment, container, false);

        // The field alone is not enough because a recreated instance starts with it false; a
        // non-null savedInstanceState stops a second launch in that case. Coming back from
        // PaymentsActivity runs onCreateView on this same instance with the field already true, so
        // the page does not open again.
        if (!payment_started && savedInstanceState == null) {
            payment_started = true;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            Intent intent = new Intent(getActivity(), PaymentWVActivity.class);
            // The amount is passed as the stored string, and "0" is used when no price was chosen.
            intent.putExtra("amount", pref.getString("PaymentAmount", "0"));
            startActivityForResult(intent, PAYMENT_REQUEST);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PAYMENT_REQUEST) {
            return;
        }
        // A cancelled page or a missing result Intent ends the flow with the failure dialog, and
        // nothing is sent to the server.
        if (resultCode != Activity.RESULT_OK || data == null) {
            showDialog(R.string.user_payment_failure, R.string.user_payment_not_completed, R.drawable.money);
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The dialog is dismissed in both the response listener and the error listener, so every
        // outcome of the request closes it.
        final ProgressDialog progress = ProgressDialog.show(getContext(),
                getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));

        // If no api_url is stored, the address falls back to the bare path
        // "/mobile/v2/payment_add".
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/payment_add";

        JSONObject Json = new JSONObject();
        try {
            Json.put("user_id", pref.getString("UserID", "0"));
            Json.put("amount", pref.getString("PaymentAmount", "0"));
            // org.json removes a key when it is put with a null value, so any extra the provider
            // page did not return is left out of the body instead of being sent as null.
            Json.put("viva_s", data.getStringExtra("viva_s"));
            Json.put("viva_t", data.getStringExtra("viva_t"));
            Json.put("cardlink_orderid", data.getStringExtra("cardlink_orderid"));
            Json.put("cardlink_txId", data.getStringExtra("cardlink_txId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, Json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before the isAdded check, so it also closes when
                        // the fragment has already been detached.
                        progress.dismiss();
                        // A detached fragment has no context or fragment manager for the steps
                        // below, so the response is dropped.
                        if (!isAdded()) return;
                        Log.wtf("RESPONSE", response.toString());
                        try {
                            // count arrives as a string, so "1" records the payment and "0" shows
                            // the failure dialog.
                            if (!response.getString("count").equals("0")) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                // The balance string is parsed to a float, so "12.50" is stored as
                                // 12.5f. An empty users array or a balance that cannot be read
                                // ends up in the catch below.
                                editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("users").getJSONObject(0).getString("balance")));
                                editor.apply();

                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                // Because this transaction goes on the back stack, Back returns
                                // here, and payment_started keeps the provider page from opening
                                // again.
                                ft.replace(R.id.content_fragment, new PaymentsActivity()).addToBackStack(null);
                                ft.commit();
                            } else {
                                showDialog(R.string.user_payment_failure, R.string.user_payment_not_completed, R.drawable.money);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            showDialog(R.string.user_payment_failure, R.string.user_payment_not_completed, R.drawable.money);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                if (!isAdded()) return;
                // Timeouts and HTTP errors both end here with the network message; the payment is
                // not recorded.
                showDialog(R.string.user_payment_failure, R.string.code_error_network, R.drawable.money);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                // The credentials are sent as "user:password" in Base64. NO_WRAP keeps a trailing
                // newline out of the header value.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // 20 s, no retries, so a payment is never recorded twice
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(getContext()).add(jsonObjReq);
    }
}
