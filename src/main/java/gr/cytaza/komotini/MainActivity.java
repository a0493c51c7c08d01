/*
 * onCreate sets up ApiHelper, seeds the settings and asks for location access. On a fresh start
 * only, it also requests availability, and both the reply and a failure end in showing a new
 * MapActivity. getStations writes the reply to the default preferences as StationsInfo, where the
 * screens read it back. showFragment is how this activity swaps screens, and the map and account
 * menu items both route through it.
 */
package gr.cytaza.komotini;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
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

import org.json.JSONObject;

/**
 * The start: holds every screen in content_fragment, stores the settings on the first start, asks
 * for the location and loads the stations before the map is shown.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ApiHelper.setupContext(this);
        storeSettings();
        // Uses request code 1. The answer isn't handled in this class, and MyFragment.onResume
        // checks the permissions again each time a screen resumes.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        // After recreation the FragmentManager restores the shown screen, so fetching here would
        // stack a second map.
        if (savedInstanceState == null) {
            getStations();
        }
    }

    /**
     * Copies res/values/settings.xml into SecurePreferences and the default preferences, keeping
     * any value stored before.
     */
    public void storeSettings() {
        // Each pair is a preference key and its value from the string resources.
        String[][] secure = {{"api_url", getString(R.string.api_url)},
                {"api_username_global", getString(R.string.api_username)},
                {"api_password_global", getString(R.string.api_password)},
                {"api_project_payment_url_komotini", getString(R.string.api_payment_url)}};
        for (String[] setting : secure) {
            // Only an empty stored value is replaced, so once a value is set it keeps winning over
            // any later change in the resources.
            if (SecurePreferences.getStringValue(this, setting[0], "").equals("")) {
                SecurePreferences.setValue(this, setting[0], setting[1]);
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String[][] project = {{"ProjectLat", getString(R.string.ProjectLat)},
                {"ProjectLng", getString(R.string.ProjectLng)},
                {"ProjectColor", getString(R.string.ProjectColor)},
                {"ProjectLabel", getString(R.string.ProjectLabel)},
                {"ProjectID", getString(R.string.ProjectID)}};
        SharedPreferences.Editor editor = preferences.edit();
        for (String[] setting : project) {
            // Unlike the secure keys, a stored empty string counts as set here and is kept.
            if (!preferences.contains(setting[0])) {
                editor.putString(setting[0], setting[1]);
            }
        }
        // One apply for all keys, written in the background.
        editor.apply();
    }

    /**
     * Stores the availability reply as StationsInfo, which the map reads, then shows the map.
     */
    public void getStations() {
        // A POST with no body; the reply is taken whole.
        String url = SecurePreferences.getStringValue(this, "api_url", "") + "/mobile/v2/availability/20";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        // Stores the full reply as a string. CompleteRentalSelectActivity reads
                        // its "stations" object from it.
                        editor.putString("StationsInfo", response.toString());
                        editor.apply();
                        showFragment(new MapActivity());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // On failure the map still opens, with whatever StationsInfo is stored
                        // from an earlier start, or none on the first.
                        showFragment(new MapActivity());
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
        // A 20000 ms timeout with no retries, so even a silent server leads to the map after about
        // 20 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses MyFragment's shared static queue, created with the application context.
        MyFragment.getRequestQueue(this).add(jsonObjectRequest);
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_fragment, fragment);
        // The first screen is not put on the back stack, so Back from it leaves the activity
        // instead of showing an empty container.
        if (getSupportFragmentManager().findFragmentById(R.id.content_fragment) != null) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map) {
            // Refetches availability, then pushes a fresh map over the current screen.
            getStations();
            return true;
        }
        if (item.getItemId() == R.id.action_account) {
            String UserID = PreferenceManager.getDefaultSharedPreferences(this).getString("UserID", "0");
            // UserID is "0" until saveUser stores a signed-in user. So "0" opens registration, and
            // any other id opens the account screen.
            showFragment(UserID.equals("0") ? new RegisterActivity() : new UserActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
