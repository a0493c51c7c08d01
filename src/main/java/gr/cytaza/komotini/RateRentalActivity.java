/*
 * Shows a five-star rating screen for one rental and posts the chosen rating to the server. The
 * rental id comes from the fragment arguments. Each star tap stores its value in the shared
 * new_rate field and redraws all five star images. The submit button rejects a rating of zero,
 * checks connectivity, then sends an authenticated JSON POST through Volley. A reply with a
 * non-zero count shows a thank-you dialog and then replaces this screen with the rentals list; a
 * failed request shows a timed error dialog.
 */
package gr.cytaza.komotini;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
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
 * Extends MyFragment, so despite its name this is a fragment whose whole UI and behaviour are
 * wired up in onCreateView; getRequestQueue and the overridden isNetworkAvailable come from that
 * base.
 */
public class RateRentalActivity extends MyFragment {

    ImageView star_1, star_2, star_3, star_4, star_5;

    /**
     * "0" means no star chosen yet; only the star listeners change it, to "1" through "5". Submit
     * refuses to send while it is still "0". It stays a string because it goes into the JSON body
     * unchanged.
     */
    String new_rate = "0";
    /**
     * Stays "" when the fragment has no arguments at all, becomes "0" when arguments exist but
     * lack the key, and is sent as rental_id either way.
     */
    String rentalID = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // ApiHelper gets the host activity before anything else; getHeaders later reads the API
        // credentials from ApiHelper each time a request is sent.
        ApiHelper.setupContext(getActivity());
        final View v = inflater.inflate(R.layout.activity_rate_rental, container, false);


        Bundle bundle = this.getArguments();
        if (bundle != null) {
            rentalID = bundle.getString("rentalID", "0");
        }

        star_1 = (ImageView) v.findViewById(R.id.star_1);
        star_2 = (ImageView) v.findViewById(R.id.star_2);
        star_3 = (ImageView) v.findViewById(R.id.star_3);
        star_4 = (ImageView) v.findViewById(R.id.star_4);
        star_5 = (ImageView) v.findViewById(R.id.star_5);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The default is "", so an unsaved colour reaches parseColor as an empty string.
        final String project_color = sharedPref.getString("ProjectColor", "");
        Log.wtf("ProjectColor", project_color);
        if (project_color != null) {
            try {
                Button _submit = (Button) v.findViewById(R.id.btn_submit);
                // parseColor throws IllegalArgumentException for an empty or unrecognised colour
                // string; the catch keeps the button on its layout background instead of crashing
                // the screen.
                _submit.setBackgroundColor(Color.parseColor(project_color));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        Button _submit = (Button) v.findViewById(R.id.btn_submit);
        _submit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                {
                    Log.wtf("STARS", new_rate);
                    // Submitting before any star is tapped shows a hint and sends nothing.
                    if(new_rate.equals("0")) {
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle(getResources().getString(R.string.activity_rate_failed));
                        dialog.setMessage(getResources().getString(R.string.activity_rate_rental_info));
                        dialog.setIcon(R.drawable.star_disabled);
                        dialog.setCancelable(false);
                        dialog.show();
                        // The Handler is created on the main thread inside onClick, so dismiss
                        // runs there too. Because the dialog is not cancelable, this 4000 ms timer
                        // is the only thing that closes it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();

                            }
                        }, 4000);
                        return;
                    }

                    // When offline this returns before the progress dialog appears, so the tap has
                    // no visible effect.
                    if(!isNetworkAvailable()) return;
                    // Whichever Volley listener runs closes this dialog; Volley delivers both
                    // callbacks on the main thread.
                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                    String userID = sharedPref.getString("UserID", "0");
                    // The server base URL is read from secure storage on every submit and the
                    // rating path is appended to it.
                    String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/add_rating";

                    // Example: rental "17" with four stars gives the body
                    // {"rental_id":"17","rate":"4"}, both values as strings.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("rental_id", rentalID);
                        data.put("rate", new_rate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The spinner is dismissed before the isAdded check, so it closes even
                            // if the user has already left the screen.
                            progress.dismiss();
                            // Once detached, getActivity and getResources can no longer build
                            // dialogs, so nothing more is shown.
                            if (!isAdded()) return;
                            Log.wtf("RESPONSE", response.toString());

                            // getString also turns a numeric 0 into "0". A missing count throws
                            // JSONException, which only prints a trace. Both that and a count of
                            // "0" leave the user on this screen with no message.
                            try {
                                // A non-zero count means the rating was stored
                                if (!response.getString("count").equals("0")){
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                    dialog.setTitle(getResources().getString(R.string.rate_complete));
                                    dialog.setMessage(getResources().getString(R.string.rate_complete_thank_you));
                                    dialog.setIcon(R.drawable.complete);
                                    dialog.show();
                                    // Navigation to the rentals list waits until the thank-you
                                    // dialog has been shown for 4 seconds, and is skipped if the
                                    // user has left this screen by then; in the background it
                                    // still happens, and shows on return.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            if (!isAdded()) return;
                                            // The rentals list replaces this fragment and the
                                            // change goes on the back stack, so Back returns to
                                            // the rating screen.
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit,R.anim.pop_enter, R.anim.pop_exit);
                                            transaction.replace(R.id.content_fragment, new RentalsActivity()).addToBackStack( null );
                                            // A plain commit would throw if the activity had
                                            // already saved its state; this variant lets the
                                            // delayed switch run in that case too.
                                            transaction.commitAllowingStateLoss();
                                        }
                                    },4000);


                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    };

                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Mirrors the success path: the spinner always closes, and dialogs are
                            // only built while attached.
                            progress.dismiss();
                            if (!isAdded()) return;
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                            dialog.setMessage(getResources().getString(R.string.code_error_network));
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.show();
                            // Unlike the empty-rating hint, this dialog keeps the default
                            // cancelable setting, so the user can close it before the 3000 ms
                            // timer does.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();

                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    };
                    // An anonymous subclass is the way to attach the extra headers, because Volley
                    // asks for them through getHeaders when it sends the request.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data, successListener, errorListener) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Credentials are read at send time in "username:password" form for
                            // the standard Basic scheme.
                            String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                            // NO_WRAP matters because the default Base64 flags insert line breaks,
                            // which would split the header value.
                            String auth = "Basic "
                                    + Base64.encodeToString(credentials.getBytes(),
                                    Base64.NO_WRAP);
                            Map<String, String> headers  = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };



                    // A 20000 ms timeout with zero retries means one attempt only; the backoff
                    // multiplier has no effect when nothing is retried.
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    ));

                    // Every tap adds to the app's one request queue, so repeated taps while the
                    // progress dialog is up can each send a rating.
                    getRequestQueue(getContext()).add(request);






                }
            }
        });





        // Every star follows the same rule: star N sets the rate to N, fills stars 1 to N and
        // empties the rest. For example, tapping star 2 after star 4 empties stars 3 and 4.
        star_1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new_rate = "1";

                star_1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));
                star_3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));
                star_4.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));
                star_5.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));

            }
        });

        star_2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new_rate = "2";

                star_1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));
                star_4.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));
                star_5.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));

            }
        });

        star_3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new_rate = "3";

                star_1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_4.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));
                star_5.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));

            }
        });

        star_4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new_rate = "4";

                star_1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_4.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_5.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_disabled));

            }
        });

        // The highest value fills every star, so no star is set to the empty image here.
        star_5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new_rate = "5";

                star_1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_4.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));
                star_5.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.star_enabled));

            }
        });

        return v;
    }

    /**
     * These lifecycle overrides only pass through to MyFragment and add no behaviour of their own.
     */
    @Override
    public void onResume() {super.onResume();}

    @Override
    public void onPause() {super.onPause();}

    @Override
    public void onDestroy() {super.onDestroy();}

    @Override
    public void onLowMemory() {super.onLowMemory();}

    /**
     * Replaces the base class check and is called on every submit after the rating check.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info is null when there is no default network, for example in
        // airplane mode.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Connected means the network is up and usable, not merely connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


}
