/*
 * Every screen extends this class and inherits location tracking tied to its lifecycle. onResume
 * registers the fragment with each enabled provider, onPause removes it, and onLocationChanged
 * writes latitude, longitude and gps_source to the default preferences. Those same preferences
 * carry the state the subclasses share, such as UserID from saveUser and the TheRental... keys
 * from checkUserRentals. checkUserRentals, like the subclasses' requests, goes through the one
 * static Volley queue with Basic auth headers from ApiHelper, a 20-second timeout and no retries.
 */
package gr.cytaza.komotini;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: keeps the user's position in the default preferences while the screen is
 * shown, and holds the helpers the screens share.
 */
public class MyFragment extends Fragment implements LocationListener {

    /**
     * "0" until a location fix (the last known one counts) has been stored, then "1".
     */
    String got_location = "0";
    /**
     * Set in onResume only once a location permission is granted. It stays null otherwise, which
     * is why onPause checks for null.
     */
    LocationManager locationManager;

    /**
     * The app's one request queue: its dispatcher threads are started once, on the application
     * context, and every request goes through it.
     */
    static RequestQueue requestQueue;

    /**
     * Created lazily: the first caller creates the queue, and every later call returns it whatever
     * context is passed.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves only when both permissions are denied, so either one alone lets tracking start.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, and this fragment listens to each of
        // them.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                // The last known fix is stored at once, so a position exists before the first live
                // update.
                onLocationChanged(last);
            }
            // Asks for updates about every 5000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(provider, 5000, 0, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            // removeUpdates(this) drops the listener from every provider it was registered with in
            // onResume.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Stored as strings, so a latitude of 12.5 becomes "12.5"; readers have to parse them
        // back.
        editor.putString("latitude", String.valueOf(location.getLatitude()));
        editor.putString("longitude", String.valueOf(location.getLongitude()));
        editor.putString("gps_source", location.getProvider());
        editor.apply();
        // Marks that at least one fix has been stored since this screen was created.
        got_location = "1";
    }

    /**
     * Required by LocationListener; status and provider changes need no action here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    //There is internet connection, yes or no?
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() is null when there is no active network, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Asks the server for the stored user's rentals and keeps the open one under TheRentalID,
     * TheRentalDateStart, TheRentalBikeLabel and TheRentalStationLabel; "0" when none is open.
     */
    public void checkUserRentals() {
        // The context and preferences are captured before sending, so the reply handler never
        // touches the fragment itself.
        final Context context = getContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String UserID = preferences.getString("UserID", "0");
        // With no signed-in user, nothing is sent and the stored rental keys stay as they are.
        if (UserID.equals("0")) {
            return;
        }
        String url = SecurePreferences.getStringValue(context, "api_url", "") + "/mobile/v2/rental";
        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            SharedPreferences.Editor editor = preferences.edit();
                            // Reset first so "0" remains when no rental is open. With several open
                            // ones, the last in the array wins.
                            editor.putString("TheRentalID", "0");
                            // A reply without a "rentals" array skips the loop and leaves
                            // TheRentalID at "0".
                            JSONArray rentals = response.optJSONArray("rentals");
                            for (int i = 0; rentals != null && i < rentals.length(); i++) {
                                JSONObject rental = rentals.getJSONObject(i);
                                // A returned value of "0" marks a rental that is still open.
                                if (rental.getString("returned").equals("0")) {
                                    editor.putString("TheRentalID", rental.getString("id"));
                                    editor.putString("TheRentalDateStart", rental.getString("date_start"));
                                    editor.putString("TheRentalBikeLabel", rental.getString("bike_label"));
                                    editor.putString("TheRentalStationLabel", rental.getString("station_start_label"));
                                }
                            }
                            // Reached only if every read succeeded. A JSONException midway skips
                            // apply, so the old values stay, the reset included.
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, and the stored rental keys are left untouched.
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(context).add(jsonObjReq);
    }


    /**
     * Stores the user under the same keys the registration uses.
     */
    public void saveUser(JSONObject user) throws JSONException {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("UserID", user.getString("id"));
        editor.putString("UserFirstname", user.getString("first_name"));
        editor.putString("UserLastname", user.getString("last_name"));
        editor.putString("UserType", user.getString("type"));
        editor.putString("UserEmail", user.getString("email"));
        editor.putString("UserGender", user.getString("gender"));
        editor.putString("UserMobile", user.getString("mobile_telephone"));
        editor.putString("UserMobileCode", user.getString("mobile_telephone_code"));
        editor.putString("UserMobileNameCode", user.getString("mobile_telephone_name_code"));
        editor.putString("UserPostcode", user.getString("postcode"));
        editor.putString("UserCategory", user.getString("category"));
        editor.putString("UserBirthDate", user.getString("birth_date"));
        editor.putString("UserMobileVerified", user.getString("mobile_verified"));
        editor.putString("UserPaymentVerified", user.getString("payment_verified"));
        // balance arrives as a string. A non-numeric value throws NumberFormatException, which is
        // not caught here, and the apply below is then never reached.
        editor.putFloat("UserBalance", Float.parseFloat(user.getString("balance")));
        editor.apply();
    }

    /** A failure dialog that closes itself after 3 seconds; the user stays on this screen. */
    public void showDialog(int title, int message, int icon) {
        // Built on the hosting activity, so it needs the fragment attached; the response handlers
        // check isAdded before calling.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getResources().getString(title));
        dialog.setMessage(getResources().getString(message));
        dialog.setIcon(icon);
        dialog.show();
        // Handler() binds to the calling thread's looper, which is the main thread for these
        // callers, and dismisses the dialog after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }

    /**
     * Each RGB channel divided by factor; alpha from 0 (clear) to 1 (opaque).
     */
    public int darkerColor(int color, float factor, float alpha) {
        // For example, 0xFF804020 with factor 2 and alpha 0.5 gives alpha round(127.5) = 128 and
        // channels 0x80/2 = 64, 0x40/2 = 32 and 0x20/2 = 16.
        return Color.argb(Math.round(alpha * 255),
                Math.round(Color.red(color) / factor),
                Math.round(Color.green(color) / factor),
                Math.round(Color.blue(color) / factor));
    }

    /**
     * Whole minutes in words, with the same rules as the rentals list: "45 minutes", "1 hour and
     * 1 minute", "2 hours".
     */
    public String getDurationString(String minutes) {
        // Throws NumberFormatException for input that isn't a whole number, and callers get it
        // unchanged.
        int i_duration = Integer.parseInt(minutes);
        int hours = i_duration / 60;
        int rest = i_duration % 60;
        // The singular word is chosen only when the leftover minutes are exactly 1. So 61 gives
        // the code_1_hour_and form with 1 and code_minute, while 125 gives 2, code_hours_and, 5
        // and code_minutes.
        String minute_word = getResources().getString(rest == 1 ? R.string.code_minute : R.string.code_minutes);
        if (hours == 0) {
            // Under an hour the full count is shown, so 45 gives 45 followed by code_minutes.
            return i_duration + minute_word;
        } else if (hours == 1) {
            if (rest == 0)
                return getResources().getString(R.string.code_1_hour);
            return getResources().getString(R.string.code_1_hour_and) + rest + minute_word;
        } else {
            if (rest == 0)
                return hours + getResources().getString(R.string.code_hours);
            return hours + getResources().getString(R.string.code_hours_and) + rest + minute_word;
        }
    }
}
