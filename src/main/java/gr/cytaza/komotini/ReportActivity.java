/*
 * Lets the user type a problem report and post it as JSON to the API's report endpoint, with an
 * optional dialog about bike parts. onCreateView inflates the layout, reads the report type from
 * the arguments, tints the send button with the stored project colour and attaches two click
 * listeners. The send listener checks for a network, shows a blocking progress dialog, builds the
 * body from the stored user id, the message and the type, and queues a Volley POST with Basic
 * authentication headers. Both response handlers close the progress dialog and then show a failure
 * dialog that closes itself, or a success dialog. Only a count of "1" counts as success, and only
 * success leads on to the user page.
 */
package gr.cytaza.komotini;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment that sends problem reports; it overrides the network check it inherits from
 * MyFragment.
 */
public class ReportActivity extends MyFragment {

    TextView report_info_text;
    /**
     * Report type. It is sent in the request body and decides whether the bike info icon is shown.
     * It starts as "1" and is replaced by the "type" argument whenever arguments exist.
     */
    String type="1";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_report, container, false);
        //Get preferences
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        //find elements
        report_info_text = (TextView) rootView.findViewById(R.id.report_info_text);
        //get arguments
        final Bundle args = getArguments();
        // With no arguments the field keeps "1". With arguments that lack a "type" key, the
        // default passed to getString also gives "1".
        if (args != null)
            type = args.getString("type", "1");
        //custom color items
        final String MyProjectColor = preferences.getString("ProjectColor","");
        Log.wtf("ProjectColor",MyProjectColor);
        // A colour string that Color.parseColor cannot read throws IllegalArgumentException. The
        // catch below absorbs it, so the button keeps the background from the layout.
        if (MyProjectColor != null){
            try {
                rootView.findViewById(R.id.btn_send_report).setBackgroundColor(Color.parseColor(MyProjectColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Image
        SubsamplingScaleImageView simpleImageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.bikeImage);
        // The bike picture is loaded from a drawable into a subsampling view, so it can be zoomed
        // and panned without decoding the full bitmap at once.
        simpleImageView.setImage(ImageSource.resource(R.drawable.realbike));
        //Message input
        final EditText report_message = (EditText) rootView.findViewById(R.id.input_problem);
        //Set the bike info
        final ImageView bike_info = (ImageView) rootView.findViewById(R.id.bike_info);
        // Only type "1" makes the icon visible. For other types it keeps the visibility set in the
        // layout, and the click listener below is attached in every case.
        if (type.equals("1")) {
            bike_info.setVisibility(View.VISIBLE);
        }
        bike_info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //make alertdialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog bike_info_alert = builder.create();
                bike_info_alert.setTitle(getResources().getString(R.string.bike_parts));
                // The bike_info resource is passed through Html.fromHtml, so markup inside the
                // string renders as formatting in the dialog.
                bike_info_alert.setMessage(Html.fromHtml(getResources().getString(R.string.bike_info)));
                bike_info_alert.setIcon(R.drawable.bikeparts);
                // Not cancelable: Back and taps outside the dialog do nothing, so only the OK
                // button closes it.
                bike_info_alert.setCancelable(false);
                bike_info_alert.show();
            }
        });
        //Send report
        Button send_report_Button = (Button) rootView.findViewById(R.id.btn_send_report);
        send_report_Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // When offline, a tap does nothing at all: no dialog is shown and no request is
                // sent.
                if (!isNetworkAvailable()) {
                    //no internet connection
                    return;
                }
                //prepare the data
                SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // A missing UserID is sent as "0".
                String UserID = appPreferences.getString("UserID", "0");
                //loading message
                final ProgressDialog progress = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.code_loading),
                        getResources().getString(R.string.code_please_wait));
                //URL
                String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/report";
                //Make out JSONBody
                JSONObject JSONBody = new JSONObject();
                try {
                    JSONBody.put("user_id", UserID);
                    // Each newline becomes <br /> before the text goes into the body, so line
                    // breaks reach the server as HTML. For example, "flat\ntyre" is sent as
                    // "flat<br />tyre".
                    JSONBody.put("message", report_message.getText().toString().replaceAll("\\n","<br />"));
                    JSONBody.put("type", type);
                } catch (JSONException e) {
                    // A JSONException here is only printed. The request below is still sent with
                    // whatever fields were added before the failure.
                    e.printStackTrace();
                }
                // Passing JSONBody as the body makes Volley send it as the POST payload. The
                // anonymous subclass at the end overrides getHeaders to add authentication.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, JSONBody,
                        //On success...
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The progress dialog is dismissed before the isAdded check, so it
                                // closes even if the fragment has been detached. The code after
                                // the check needs the activity and resources.
                                progress.dismiss();
                                if (!isAdded()) return;
                                try {
                                    // count is read with getString, which also turns a numeric 1
                                    // into "1". Any other value shows the failure dialog. A
                                    // missing count throws, and the catch below shows the same
                                    // failure dialog.
                                    if (response.getString("count").equals("1")) {
                                        //make alertdialog for success
                                        final AlertDialog bike_report_alert = new AlertDialog.Builder(getActivity()).create();
                                        bike_report_alert.setTitle(getResources().getString(R.string.code_send_report_success));
                                        bike_report_alert.setMessage(getResources().getString(R.string.code_report_thankyou));
                                        bike_report_alert.setIcon(R.drawable.reportproblem);
                                        bike_report_alert.show();
                                        // Hide after some seconds
                                        final Handler handler  = new Handler();
                                        // The Handler was created on the thread that delivers
                                        // Volley responses, the main thread, so this runnable
                                        // later runs there too and may touch dialogs and
                                        // fragments.
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                bike_report_alert.dismiss();
                                                // The dialog is always dismissed first. The page
                                                // change needs the fragment's manager, so it is
                                                // skipped if the fragment was detached during the 4
                                                // seconds.
                                                if (!isAdded()) return;
                                                //Report was sent, go to the user page
                                                FragmentManager fragmentManager = getFragmentManager();
                                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                // Added to the back stack, so Back from the user
                                                // page returns to this report screen.
                                                fragmentTransaction.replace(R.id.content_fragment, new UserActivity())
                                                        .addToBackStack(null);
                                                // commitAllowingStateLoss lets the replace go ahead
                                                // after the activity has saved its state, when a
                                                // plain commit would throw.
                                                fragmentTransaction.commitAllowingStateLoss();
                                            }
                                        };
                                        // The success dialog stays up for 4 seconds, then the
                                        // fragment is replaced by the user page, unless the user
                                        // has already left the screen; in the background the
                                        // page is still changed, and shows on return.
                                        handler.postDelayed(runnable, 4*1000);
                                    } else {
                                        //make alertdialog for failure
                                        final AlertDialog bike_report_alert = new AlertDialog.Builder(getActivity()).create();
                                        bike_report_alert.setTitle(getResources().getString(R.string.code_send_report_failure));
                                        bike_report_alert.setMessage(getResources().getString(R.string.code_error_network));
                                        bike_report_alert.setIcon(R.drawable.reportproblem);
                                        bike_report_alert.show();
                                        // Hide after some seconds
                                        final Handler handler  = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                bike_report_alert.dismiss();
                                            }
                                        };
                                        // The failure dialog closes itself after 3 seconds, one
                                        // second sooner than the success dialog. No navigation
                                        // follows.
                                        handler.postDelayed(runnable, 3*1000);
                                    }
                                } catch (JSONException e) {
                                    //make alertdialog for failure
                                    final AlertDialog bike_report_alert = new AlertDialog.Builder(getActivity()).create();
                                    // Reached when the response has no count. It shows the same
                                    // failure dialog as any count other than "1".
                                    bike_report_alert.setTitle(getResources().getString(R.string.code_send_report_failure));
                                    bike_report_alert.setMessage(getResources().getString(R.string.code_error_network));
                                    bike_report_alert.setIcon(R.drawable.reportproblem);
                                    bike_report_alert.show();
                                    // Hide after some seconds
                                    final Handler handler  = new Handler();
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            bike_report_alert.dismiss();
                                        }
                                    };
                                    handler.postDelayed(runnable, 3*1000);
                                    e.printStackTrace();
                                }
                            }
                        },
                        //On failure...
                        new Response.ErrorListener(){
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // As on success, the progress dialog closes before the isAdded
                                // check, so it never stays on screen after a timeout or an HTTP
                                // error.
                                progress.dismiss();
                                if (!isAdded()) return;
                                //make alertdialog for failure
                                AlertDialog bike_report_alert = new AlertDialog.Builder(getActivity()).create();
                                bike_report_alert.setTitle(getResources().getString(R.string.code_send_report_failure));
                                bike_report_alert.setMessage(getResources().getString(R.string.code_error_network));
                                bike_report_alert.setIcon(R.drawable.reportproblem);
                                bike_report_alert.show();
                                // Hide after some seconds
                                final Handler handler  = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        bike_report_alert.dismiss();
                                    }
                                };
                                // Error dialogs close after 3 seconds. The error is printed only
                                // after the dialog has been scheduled.
                                handler.postDelayed(runnable, 3*1000);
                                error.printStackTrace();
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Builds a new header map on every call. The credentials come from
                        // ApiHelper and are joined as "user:pass".
                        Map<String, String> params = new HashMap<String, String>();
                        String USERNAME = ApiHelper.getAPI_username();
                        String PASSWORD = ApiHelper.getAPI_password();
                        String creds = String.format("%s:%s",USERNAME,PASSWORD);
                        // NO_WRAP keeps Base64 from adding line breaks, which would corrupt the
                        // header value.
                        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                        // Content-Type is also set here, next to Authorization, so both headers go
                        // out with the request.
                        params.put("Content-Type", "application/json");
                        params.put("Authorization", auth );
                        return params;
                    }
                };
                // The timeout is 20000 ms with zero retries. A POST that times out is not resent
                // by Volley, and the error listener runs after about 20 seconds.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                //add to queue
                RequestQueue requestQueue = getRequestQueue(getContext());
                // Queuing returns at once. The listeners above run later, when the response or the
                // error arrives.
                requestQueue.add(jsonObjectRequest);
            }
        });
        return rootView;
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

    //There is internet connection, yes or no?
    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when there is an active network and it reports connected. A null from
        // getActiveNetworkInfo counts as offline. getContext must be non-null, so the fragment
        // must be attached.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
