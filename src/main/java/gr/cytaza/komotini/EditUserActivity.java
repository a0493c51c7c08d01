/*
 * Shows the signed-in user's stored profile for editing and sends the changes to the server.
 * onCreateView fills the fields from the default SharedPreferences, builds the gender spinner, and
 * adds a watcher that inserts dashes into the birth date. The button click checks the passwords,
 * then POSTs a JSON body with Basic auth built from ApiHelper's credentials. A successful reply
 * overwrites the stored profile and replaces this fragment with UserActivity or
 * VerificationActivity, depending on mobile_verified. The spinner listener sets selected_gender,
 * and the click handler reads it when it builds the body.
 */
package gr.cytaza.komotini;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hbb20.CountryCodePicker;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides isNetworkAvailable from MyFragment and queues its request through getRequestQueue.
 */
public class EditUserActivity extends MyFragment {

    /**
     * Rows of {key, label}, with keys "0", "1" and "2"; filled by populateSpinner.
     */
    String[][] gender_array;
    /**
     * Tag of the spinner's selected item, written only by the listener in populateSpinner. As an
     * Integer field it is null until that listener runs.
     */
    Integer selected_gender;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ApiHelper reads the credentials in getHeaders through this context, so it is set before
        // anything can be sent.
        ApiHelper.setupContext(getActivity());

        View rootView = inflater.inflate(R.layout.activity_edituser, container, false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Appended to the request URL; "0" when no user is stored.
        final String UserID = pref.getString("UserID", "0");

        final EditText edit_firstname = (EditText) rootView.findViewById(R.id.edit_firstname);
        final EditText edit_lastname = (EditText) rootView.findViewById(R.id.edit_lastname);
        final CountryCodePicker edit_mobile_code = (CountryCodePicker) rootView.findViewById(R.id.edit_mobile_code);
        final EditText edit_mobile = (EditText) rootView.findViewById(R.id.edit_mobile);
        final EditText edit_postcode = (EditText) rootView.findViewById(R.id.edit_postcode);
        final EditText edit_birth_date = (EditText) rootView.findViewById(R.id.edit_birth_date);
        final EditText edit_email = (EditText) rootView.findViewById(R.id.edit_email);
        final EditText edit_password = (EditText) rootView.findViewById(R.id.edit_password);
        final EditText edit_password_again = (EditText) rootView.findViewById(R.id.edit_password_again);
        final Spinner edit_gender = (Spinner) rootView.findViewById(R.id.edit_gender);

        // Sets the adapter, an initial selection and the listener that feeds selected_gender,
        // before the stored values are applied below.
        populateSpinner(rootView);

        String ProjectColor = pref.getString("ProjectColor", "");
        Log.wtf("ProjectColor", ProjectColor);
        //Και αν υπάρχει το περνάω στο νέα χρώματα
        try {
            if (ProjectColor != null) {
                Button btn_edit_user = (Button) rootView.findViewById(R.id.btn_edit_user);
                btn_edit_user.setBackgroundColor(Color.parseColor(ProjectColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        edit_firstname.setText(pref.getString("UserFirstname", ""));
        edit_lastname.setText(pref.getString("UserLastname", ""));
        edit_mobile.setText(pref.getString("UserMobile", ""));

        String UserMobileNameCode = pref.getString("UserMobileNameCode", "-");
        // "-" marks that no country was stored; the picker then falls back to Greece ("GR").
        if (!UserMobileNameCode.equals("-")) {
            Log.wtf("UserMobileNameCode", UserMobileNameCode);
            edit_mobile_code.setCountryForNameCode(UserMobileNameCode);
        } else {
            edit_mobile_code.setCountryForNameCode("GR");
        }

        edit_postcode.setText(pref.getString("UserPostcode", ""));
        // Keeps only the first 10 characters, the yyyy-MM-dd part of the stored value; a shorter
        // or missing date is shown as it is.
        String UserBirthDate = pref.getString("UserBirthDate", "");
        edit_birth_date.setText(UserBirthDate.substring(0, Math.min(10, UserBirthDate.length())));
        edit_email.setText(pref.getString("UserEmail", ""));

        final String UserGender = pref.getString("UserGender", "0");
        // Posted so it runs after the spinner has laid out, overriding the selection made in
        // populateSpinner. The stored gender is used directly as the spinner position; with none
        // stored it is "0", as in populateSpinner.
        edit_gender.post(new Runnable() {
            @Override
            public void run() {
                edit_gender.setSelection(Integer.parseInt(UserGender));
            }
        });

        // Both fields get the same placeholder, so an untouched form passes the match check at
        // click time, and the validity check skips it.
        edit_password.setText("******");
        edit_password_again.setText("******");

        //Automatically insert '-' after entering 4-digit year and another '-' after entering 2-digit month
        final int[] dateCount = {0};
        // dateCount holds the text length after the previous edit, in a one-element array so the
        // anonymous watcher can change it. Comparing it with the new length tells typing apart
        // from deleting.
        edit_birth_date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing: with "199" (previous length 3), entering "0" gives "1990"; 3 <= 4 and
                // length 4, so "-" is appended. setText fires this watcher again, but length 5
                // matches neither branch. When previous and new length are equal, this branch
                // wins.
                if(dateCount[0] <= edit_birth_date.getText().toString().length() && (edit_birth_date.getText().toString().length()==4 || edit_birth_date.getText().toString().length()==7)){
                    edit_birth_date.setText(edit_birth_date.getText().toString()+"-");
                    int pos = edit_birth_date.getText().length();
                    edit_birth_date.setSelection(pos);
                }else if(dateCount[0] >= edit_birth_date.getText().toString().length() && (edit_birth_date.getText().toString().length()==4 || edit_birth_date.getText().toString().length()==7)){
                    // Deleting: from "1990-" (previous 5), backspace gives "1990"; 5 <= 4 fails, 5
                    // >= 4 holds, so one more character is cut, leaving "199". Removing a dash
                    // therefore also removes the digit before it.
                    edit_birth_date.setText(edit_birth_date.getText().toString().substring(0,edit_birth_date.getText().toString().length()-1));
                    int pos = edit_birth_date.getText().length();
                    edit_birth_date.setSelection(pos);
                }
                // Recorded after any setText above, so the next call compares against the text as
                // it ends up.
                dateCount[0] = edit_birth_date.getText().toString().length();
            }
        });

        Button btn_edit_user = (Button) rootView.findViewById(R.id.btn_edit_user);
        btn_edit_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The placeholder "******" means the password is left unchanged
                if (!isValidPassword(edit_password.getText().toString().trim())
                        && !edit_password.getText().toString().equals("******")) {
                    // Trimmed text is validated, while the untrimmed text is compared and sent
                    // below. The dialog closes by itself after 2.6 seconds, and the click stops
                    // here.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_signup_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_password_requirements));
                    alertDialog.setIcon(R.drawable.user_not_found);
                    alertDialog.show();
                    Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            alertDialog.dismiss();
                        }
                    };
                    handler.postDelayed(runnable, 2600);
                    return;
                }

                // Raw texts are compared, so two unchanged placeholders match; any difference,
                // including whitespace, stops the click with a 1.6-second dialog.
                if (!Objects.equals(edit_password.getText().toString(), edit_password_again.getText().toString()))
                {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                    alertDialog.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                    alertDialog.setIcon(R.drawable.user_not_found);
                    alertDialog.show();
                    Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            alertDialog.dismiss();
                        }
                    };
                    handler.postDelayed(runnable, 1600);
                    return;
                }

                // There is no else branch, so when offline the click does nothing visible.
                if (isNetworkAvailable()) {

                    // Both the success and the error listener dismiss this before checking
                    // isAdded, so it never outlives the request.
                    final ProgressDialog progress = ProgressDialog.show(getContext(),
                            getResources().getString(R.string.code_loading),
                            getResources().getString(R.string.code_please_wait));

                    // The base URL comes from secure storage and the user id from preferences,
                    // giving .../mobile/v2/user_edit/<UserID>.
                    String url = SecurePreferences.getStringValue(getContext(), "api_url", "")+"/mobile/v2/user_edit/"+UserID;

                    JSONObject Json = new JSONObject();
                    try {
                        Json.put("first_name", edit_firstname.getText().toString());
                        Json.put("last_name", edit_lastname.getText().toString());
                        // When the password is left unchanged, the literal placeholder is sent
                        // here.
                        Json.put("password", edit_password.getText().toString());
                        // Filled from the first password field as well; the two fields are known
                        // to match by now.
                        Json.put("password_confirm", edit_password.getText().toString());
                        Json.put("mobile_telephone", edit_mobile.getText().toString());
                        // With the picker, for Greece this is "+30" and the line below gives "GR".
                        Json.put("mobile_telephone_code", edit_mobile_code.getSelectedCountryCodeWithPlus());
                        Json.put("mobile_telephone_name_code", edit_mobile_code.getSelectedCountryNameCode());
                        Json.put("postcode", edit_postcode.getText().toString());
                        Json.put("birth_date", edit_birth_date.getText().toString());
                        // Sends the spinner key ("0", "1" or "2"), not its label.
                        Json.put("gender", selected_gender.toString());
                        Json.put("email", edit_email.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, Json,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {

                                    progress.dismiss();
                                    // The reply can arrive after the fragment is detached;
                                    // dialogs, resources and the fragment manager below need it
                                    // attached.
                                    if (!isAdded()) return;

                                    Log.wtf("RESPONSE", response.toString());

                                    try {

                                        // A reply whose first user has id "0" closes the progress
                                        // dialog and changes nothing, with no message. A missing
                                        // "users" array or key throws JSONException and goes to
                                        // the catch.
                                        if (!response.getJSONArray("users").getJSONObject(0).getString("id").equals("0")) {

                                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            SharedPreferences.Editor myEditor = pref.edit();
                                            // Every value comes from users[0]. The puts are
                                            // applied only at the end, so a missing key part way
                                            // through leaves the stored profile untouched.
                                            myEditor.putString("UserID", response.getJSONArray("users").getJSONObject(0).getString("id"));
                                            myEditor.putString("UserFirstname", response.getJSONArray("users").getJSONObject(0).getString("first_name"));
                                            myEditor.putString("UserLastname", response.getJSONArray("users").getJSONObject(0).getString("last_name"));
                                            myEditor.putString("UserType", response.getJSONArray("users").getJSONObject(0).getString("type"));
                                            myEditor.putString("UserEmail", response.getJSONArray("users").getJSONObject(0).getString("email"));
                                            myEditor.putString("UserGender", response.getJSONArray("users").getJSONObject(0).getString("gender"));
                                            myEditor.putString("UserMobile", response.getJSONArray("users").getJSONObject(0).getString("mobile_telephone"));
                                            myEditor.putString("UserMobileCode", response.getJSONArray("users").getJSONObject(0).getString("mobile_telephone_code"));
                                            myEditor.putString("UserMobileNameCode", response.getJSONArray("users").getJSONObject(0).getString("mobile_telephone_name_code"));
                                            myEditor.putString("UserPostcode", response.getJSONArray("users").getJSONObject(0).getString("postcode"));
                                            myEditor.putString("UserCategory", response.getJSONArray("users").getJSONObject(0).getString("category"));
                                            myEditor.putString("UserBirthDate", response.getJSONArray("users").getJSONObject(0).getString("birth_date"));
                                            myEditor.putString("UserMobileVerified", response.getJSONArray("users").getJSONObject(0).getString("mobile_verified"));
                                            myEditor.putString("UserPaymentVerified", response.getJSONArray("users").getJSONObject(0).getString("payment_verified"));
                                            myEditor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("users").getJSONObject(0).getString("balance")));
                                            // apply updates the in-memory preferences at once and
                                            // writes to disk in the background.
                                            myEditor.apply();

                                            // Any mobile_verified other than "0" opens the profile
                                            // screen; "0" sends the user to verification.
                                            if (!response.getJSONArray("users").getJSONObject(0).getString("mobile_verified").equals("0")) {

                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                UserActivity fragment = new UserActivity();
                                                ft.replace(R.id.content_fragment, fragment);
                                                // Kept on the back stack, so Back returns to this
                                                // edit screen.
                                                ft.addToBackStack(null);
                                                ft.commit();

                                            } else {

                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                VerificationActivity fragment = new VerificationActivity();
                                                ft.replace(R.id.content_fragment, fragment);
                                                ft.addToBackStack(null);
                                                ft.commit();
                                            }
                                        }

                                    } catch (JSONException e) {

                                        // Covers a reply that lacks the expected users array or
                                        // fields; the dialog closes after 1.6 seconds.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                                        alertDialog.setMessage(getResources().getString(R.string.code_info_required));
                                        alertDialog.setIcon(R.drawable.user_not_found);
                                        alertDialog.show();
                                        Handler handler = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            public void run() {
                                                alertDialog.dismiss();
                                            }
                                        };
                                        handler.postDelayed(runnable, 1600);

                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            progress.dismiss();
                            // Same guard as the success path: the dialog needs the attached
                            // activity. This dialog closes after 3 seconds.
                            if (!isAdded()) return;

                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                            alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                            alertDialog.setIcon(R.drawable.user_not_found);
                            alertDialog.show();
                            Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            };
                            handler.postDelayed(runnable, 3000);

                            error.printStackTrace();
                        }
                    }) {
                        // Sets both headers here: the JSON content type, and Basic auth made from
                        // "username:password" encoded in Base64. NO_WRAP keeps a line break out of
                        // the header value.
                        @Override
                        public Map<String,String> getHeaders() throws AuthFailureError {

                            Map<String,String> params = new HashMap<>();

                            String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                            String auth = "Basic "+ Base64.encodeToString(creds.getBytes(),Base64.NO_WRAP);

                            params.put("Content-Type", "application/json");
                            params.put("Authorization", auth);

                            return params;
                        }
                    };

                    // 20-second timeout and 0 retries, so the request is tried once and the
                    // backoff multiplier has no effect.
                    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // The app's one request queue, shared by every click.
                    RequestQueue requestQueue = getRequestQueue(getContext());
                    requestQueue.add(jsonObjReq);

                }

            }
        });
        return rootView;
    }

    /**
     * These lifecycle overrides only pass through to the superclass.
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

    /**
     * True for empty or whitespace-only text, since the text is trimmed before its length is
     * checked.
     */
    private boolean isEditTextEmpty(EditText editText) {
        return editText.getText().toString().trim().length() <= 0;
    }

    public boolean isValidPassword(String password) {

        // Needs at least one digit, one lowercase and one uppercase letter, no whitespace, and at
        // least 4 characters. "Ab1c" matches; "abc1" fails for lack of an uppercase letter; "Ab
        // 1c" fails on the space.
        String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);

        return matcher.matches();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as unavailable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Builds the spinner items from gender_array, selects the stored gender and installs the
     * listener that sets selected_gender.
     */
    public void populateSpinner(View rootView) {

        //ΚΛΕΙΔΙ-ΤΙΜΗ
        gender_array = new String[3][2];
        gender_array[0][0] = "0";
        gender_array[0][1] = getResources().getString(R.string.activity_male);
        gender_array[1][0] = "1";
        gender_array[1][1] = getResources().getString(R.string.activity_female);
        gender_array[2][0] = "2";
        gender_array[2][1] = getResources().getString(R.string.activity_no_gender);

        // An anonymous HashMap subclass that fills itself from gender_array: key 0, 1 or 2 maps to
        // its localized label. The listener below also uses it to log the label.
        final Map<Integer, String> mGenders = new HashMap<Integer, String>(){{
            for(int i=0; i<gender_array.length; i++){
                put(Integer.valueOf(gender_array[i][0]), gender_array[i][1]);
            }
        }};
        // Spinner

        Spinner spinner = (Spinner) rootView.findViewById(R.id.edit_gender);
        List<StringWithTag> stringWithTagList = new ArrayList<StringWithTag>();

        String label;
        String id;
        for (Map.Entry<Integer, String> entry : mGenders.entrySet())
        {
            id = String.valueOf(entry.getKey());
            label = entry.getValue();
            // Each item keeps its integer key as the tag, which the listener later reads back.
            stringWithTagList.add(new StringWithTag(label, Integer.valueOf(id)));

        }

        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(getActivity(), android.R.layout.simple_spinner_item, stringWithTagList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String selection = pref.getString("UserGender", "0");

        // Picks the position whose tag equals the stored gender ("0" when none is stored). With no
        // match, the spinner keeps its current selection.
        for (StringWithTag gender: stringWithTagList) {
            if(String.valueOf(gender.tag).equals(selection)) {
                // indexOf returns an int, so the String round trip gives back the same position.
                spinner.setSelection(Integer.parseInt(String.valueOf(stringWithTagList.indexOf(gender))));
            }
        }
        // The only place selected_gender is written; the click handler sends whatever value it
        // holds.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long rowId) {
                StringWithTag swt = (StringWithTag) parent.getItemAtPosition(position);
                // The tag is the Integer key stored when the item was built, so this cast matches
                // it.
                Integer id = (Integer) swt.tag;
                Log.wtf("SPINNER ID", String.valueOf(id));
                Log.wtf("SPINNER LABEL", mGenders.get(id));
                selected_gender = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

}
