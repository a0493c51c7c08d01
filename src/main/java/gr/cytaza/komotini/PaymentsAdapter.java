/*
 * Shows one row per Payments entry and lets the user request an invoice by email. getView inflates
 * a new row, colours and fills it, and shows the send-email link only for transaction type "3".
 * Tapping the link calls send_invoice_email, which hides the link, posts the user and invoice ids
 * with Basic authentication, and opens a result dialog that closes itself after three seconds.
 * After success the link stays hidden; after any failure it is shown again so the request can be
 * repeated.
 */
package gr.cytaza.komotini;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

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

public class PaymentsAdapter extends BaseAdapter {
    /**
     * The constructor replaces this list with the caller's list object itself, so changes later
     * made to that list are seen on the next getCount or getView.
     */
    private List<Payments> payments = new ArrayList<Payments>();
    private PaymentsActivity activity;

    public PaymentsAdapter(List<Payments> payments, PaymentsActivity activity) {
        this.payments = payments;
        this.activity=activity;
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public Object getItem(int i) {
        return payments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view passed in is ignored, so each call inflates a new row and the colour,
        // texts, listener and link visibility below are set on a fresh view every time.
        View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_adapter_item, viewGroup, false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(result.getContext());
        String ProjectColor = pref.getString("ProjectColor","");

        Log.wtf("ProjectColor", ProjectColor);

        if(ProjectColor != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws on text it cannot read;
            // the catch then leaves the amount in the layout's default colour.
            try {
                ((TextView) result.findViewById(R.id.amount)).setTextColor(Color.parseColor(ProjectColor));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
            final Payments item = payments.get(i);

            // The stored amount must be numeric text, because Float.parseFloat throws
            // NumberFormatException on anything else.
            float amount = Float.parseFloat(item.getPaymentAmount());
            // Rounds to two decimals in the default locale, so "12.5" becomes "12.50", or "12,50"
            // where the locale uses a decimal comma.
            String Amount = String.format("%.2f", amount);

            ((TextView) result.findViewById(R.id.date)).setText(item.getPaymentDate());
            ((TextView) result.findViewById(R.id.desc)).setText(item.getPaymentDesc());
            ((TextView) result.findViewById(R.id.amount)).setText(Amount);

            TextView sendEmail = (TextView) result.findViewById(R.id.sendemail);
            sendEmail.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {

                    // The ids are read when the link is tapped, from the item captured for this
                    // row and from preferences; "0" is sent when no user id is stored.
                    final String invoice_id = item.getPaymentID();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(result.getContext());
                    final String user_id = pref.getString("UserID", "0");

                    send_invoice_email(invoice_id, user_id, result);
                }
            });
            // Every transaction type other than "3" hides the link, so the listener above cannot
            // be reached for those rows.
            if(!item.getPaymentTransactionType().equals("3")) {
                sendEmail.setVisibility(View.GONE);
            }

        return result;
    }

    /**
     * All dialogs and link changes go through the row view passed in, so its context must still be
     * able to show a dialog when the response arrives.
     */
    public void send_invoice_email(String invoice_id, String user_id, View result) {

        String api_url = SecurePreferences.getStringValue(result.getContext(), "api_url", "");
        String invoice_send_url =  api_url+"/mobile/v2/payment_send";
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", user_id);
            json.put("invoice_id", invoice_id);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        // Hiding the link before the request is queued prevents a second tap while it is in
        // flight; each outcome below decides whether the link comes back.
        result.findViewById(R.id.sendemail).setVisibility(View.GONE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (
                        Request.Method.POST,
                        invoice_send_url,
                        json,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                try {

                                    // Any count other than "0" counts as success; a response
                                    // without "count" throws and takes the failure path in the
                                    // catch below.
                                    String count = response.getString("count");
                                    if (!count.equals("0")) {

                                        final AlertDialog alert = new AlertDialog.Builder(result.getContext()).create();
                                        alert.setTitle(result.getResources().getString(R.string.code_invoice_sent_success));
                                        alert.setMessage(result.getResources().getString(R.string.code_invoice_sent_success_text));
                                        alert.setIcon(R.drawable.renew);
                                        alert.show();

                                        // A Handler made this way uses the current thread's
                                        // looper; Volley calls its listeners on the main thread,
                                        // so the dismissal also runs there 3000 ms later.
                                        final Handler handler  = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Hiding again keeps the link gone after success,
                                                // even though it was already hidden before the
                                                // request.
                                                result.findViewById(R.id.sendemail).setVisibility(View.GONE);
                                                alert.dismiss();
                                            }
                                        };

                                        handler.postDelayed(runnable, 3000);
                                    } else {
                                        final AlertDialog alert = new AlertDialog.Builder(result.getContext()).create();
                                        alert.setTitle(result.getResources().getString(R.string.code_invoice_sent_fail));
                                        alert.setMessage(result.getResources().getString(R.string.code_try_again_later));
                                        alert.setIcon(R.drawable.renew);
                                        alert.show();

                                        final Handler handler  = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Showing the link again lets the user repeat the
                                                // request after a zero count.
                                                result.findViewById(R.id.sendemail).setVisibility(View.VISIBLE);
                                                alert.dismiss();
                                            }
                                        };

                                        handler.postDelayed(runnable, 3000);
                                    }

                                } catch(JSONException e) {
                                    // A response that cannot be read is treated like a zero count:
                                    // the same failure dialog, and the link comes back after three
                                    // seconds.
                                    AlertDialog alert = new AlertDialog.Builder(result.getContext()).create();
                                    alert.setTitle(result.getResources().getString(R.string.code_invoice_sent_fail));
                                    alert.setMessage(result.getResources().getString(R.string.code_try_again_later));
                                    alert.setIcon(R.drawable.renew);
                                    alert.show();

                                    final Handler handler  = new Handler();
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            result.findViewById(R.id.sendemail).setVisibility(View.VISIBLE);
                                            alert.dismiss();
                                        }
                                    };

                                    handler.postDelayed(runnable, 3000);
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Transport failures and timeouts end here with a connection-error
                                // message; the link is shown again after three seconds.
                                AlertDialog alert = new AlertDialog.Builder(result.getContext()).create();
                                alert.setTitle(result.getResources().getString(R.string.code_invoice_sent_fail));
                                alert.setMessage(result.getResources().getString(R.string.code_connection_error));
                                alert.setIcon(R.drawable.renew);
                                alert.show();

                                final Handler handler  = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        result.findViewById(R.id.sendemail).setVisibility(View.VISIBLE);
                                        alert.dismiss();
                                    }
                                };

                                handler.postDelayed(runnable, 3000);
                                error.printStackTrace();
                            }
                        }
                ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Authentication for API
                String authentication = ApiHelper.getAPI_username()+":"+ApiHelper.getAPI_password();
                // Same Basic header as the payments list request, with NO_WRAP keeping the encoded
                // value on one line.
                String auth = "Basic " + Base64.encodeToString(authentication.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);

                return params;
            }


        };

        // One attempt with a 20 second timeout; no automatic retry, so a failure shows the retry
        // link instead.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        // The adapter has no fragment context of its own, so it obtains the queue through
        // MyFragment's static getRequestQueue with the row's context.
        RequestQueue requestQueue = MyFragment.getRequestQueue(result.getContext());
        requestQueue.add(jsonObjectRequest);
    }


    }
