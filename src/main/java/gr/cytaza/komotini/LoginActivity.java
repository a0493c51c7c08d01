/*
 * On click the form is checked for a network, a progress dialog opens, and the e-mail and password
 * are POSTed to login with Basic auth through the shared queue. A reply whose count isn't "0"
 * hands the first entry of "bikers" to MyFragment.saveUser, and its mobile_verified field then
 * picks the next screen. Every other outcome shows a user_login_failure dialog and leaves the form
 * as typed: a count of "0", a malformed reply or a network error.
 */
package gr.cytaza.komotini;

import android.app.ProgressDialog;
import android.os.Bundle;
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
 * Sign in screen: posts e-mail and password to "login", stores the returned user like the
 * registration does, then shows the map, or the verification screen while the mobile is not verified.
 */
public class LoginActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before any click can build a request, so ApiHelper is set up before getHeaders
        // reads the credentials.
        ApiHelper.setupContext(getActivity());

        View rootView = inflater.inflate(R.layout.activity_login, container, false);

        final EditText login_email = (EditText) rootView.findViewById(R.id.login_email);
        final EditText login_password = (EditText) rootView.findViewById(R.id.login_password);
        Button btn_login = (Button) rootView.findViewById(R.id.btn_login);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked before the progress dialog opens, so no dialog is left showing when
                // offline.
                if (!isNetworkAvailable()) {
                    showDialog(R.string.user_login_failure, R.string.code_error_network, R.drawable.user_not_found);
                    return;
                }

                final ProgressDialog progress = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.code_loading),
                        getResources().getString(R.string.code_please_wait));

                String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/login";

                JSONObject Json = new JSONObject();
                try {
                    // Only the e-mail is trimmed. The password is sent exactly as typed, spaces
                    // included.
                    Json.put("email", login_email.getText().toString().trim());
                    Json.put("password", login_password.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, Json,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Closed first so it goes away even if the user has left the
                                // screen. The isAdded check then stops any work that needs
                                // resources or the fragment manager.
                                progress.dismiss();
                                if (!isAdded()) return;
                                Log.wtf("RESPONSE", response.toString());
                                try {
                                    // count is compared as a string, and "0" gets the
                                    // user_login_wrong message. A reply without count throws and
                                    // ends in that same dialog.
                                    if (!response.getString("count").equals("0")) {
                                        // Only the first biker is used. A missing or empty array
                                        // throws JSONException.
                                        JSONObject user = response.getJSONArray("bikers").getJSONObject(0);
                                        // saveUser calls apply only after reading every field. A
                                        // missing field or a non-numeric balance therefore throws
                                        // before anything is stored, and both exceptions are
                                        // caught below.
                                        saveUser(user);

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        // mobile_verified "0" leads to VerificationActivity and
                                        // any other value to the map. A missing field has already
                                        // thrown inside saveUser.
                                        if (user.getString("mobile_verified").equals("0")) {
                                            ft.replace(R.id.content_fragment, new VerificationActivity());
                                        } else {
                                            ft.replace(R.id.content_fragment, new MapActivity());
                                        }
                                        // Either screen goes on the back stack, so Back returns to
                                        // this form.
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    } else {
                                        showDialog(R.string.user_login_failure, R.string.user_login_wrong, R.drawable.user_not_found);
                                    }
                                } catch (JSONException | NumberFormatException e) {
                                    showDialog(R.string.user_login_failure, R.string.user_login_wrong, R.drawable.user_not_found);
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        if (!isAdded()) return;
                        // Also reached on HTTP error statuses and the 20-second timeout, with the
                        // same network message as offline.
                        showDialog(R.string.user_login_failure, R.string.code_error_network, R.drawable.user_not_found);
                        error.printStackTrace();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The Basic auth value is "username:password" encoded in Base64, with
                        // NO_WRAP keeping it on one header line.
                        String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                        params.put("Content-Type", "application/json");
                        params.put("Authorization", auth);
                        return params;
                    }
                };

                // 20 s, no retries, so the POST is never sent twice
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Sent through MyFragment's single static queue.
                getRequestQueue(getContext()).add(jsonObjReq);
            }
        });

        return rootView;
    }
}
