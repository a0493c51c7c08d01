/*
 * Builds the sign-up screen as a fragment. It tints controls from stored project settings, shows a
 * terms dialog on open that the user must page through, and wires up the terms checkbox, the login
 * link, a gender spinner and a birth-date field that inserts dashes while typing. Tapping register
 * checks the password pattern and then that both password fields match. With a live network it
 * posts the form as JSON with Basic auth to the stored API URL. A non-zero count in the reply
 * stores the returned user in default SharedPreferences and swaps in the verification screen;
 * other outcomes show an error dialog that closes itself.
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
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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
 * Inherits getRequestQueue from MyFragment and overrides its isNetworkAvailable; the four
 * lifecycle overrides near the end only pass through to super.
 */
public class RegisterActivity extends MyFragment {

    // =============================================================================
    // Set Activity variables
    // =============================================================================
    CheckBox terms_checkbox;
    /**
     * Its enabled state is set by itemClicked and by the 2.5 s re-enable after each submit, and
     * both read terms_checkbox.
     */
    Button registerButton;
    /**
     * Rows of id string and label, filled by populateSpinner; the ids 0, 1 and 2 become the
     * Integer tags on the spinner items.
     */
    String[][] gender_array;
    /**
     * The tag of the last gender the spinner reported; it stays null until onItemSelected runs,
     * and its toString is what the register body sends.
     */
    Integer selected_gender;

    /**
     * Runs on every view creation, including a return from the back stack, so the terms dialog
     * appears each time; handlers read field text when tapped, not when this method runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // =============================================================================
        // Get Global App Context
        // =============================================================================
        ApiHelper.setupContext(getActivity());

        // =============================================================================
        // Link this view with activity_register view file
        // =============================================================================
        final View view = inflater.inflate(R.layout.activity_register, container, false);

        // Default preferences supply the project label for the title and the colour that tints the
        // checkbox, register button and login link.
        SharedPreferences mShared = PreferenceManager.getDefaultSharedPreferences(getContext());
        getActivity().setTitle(mShared.getString("ProjectLabel", ""));

        // If the stored text is not a colour string, parseColor throws at the first view and the
        // catch skips tinting of all three.
        String projectColor = mShared.getString("ProjectColor", "");
        Log.wtf("ProjectColor", projectColor);
        if ((projectColor != null)) {
            try {
                terms_checkbox = (CheckBox) view.findViewById(R.id.checkBox);
                terms_checkbox.setTextColor(Color.parseColor(projectColor));
                registerButton = (Button) view.findViewById(R.id.btn_signup);
                registerButton.setBackgroundColor(Color.parseColor(projectColor));
                TextView link_login = (TextView) view.findViewById(R.id.link_login);
                link_login.setTextColor(Color.parseColor(projectColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // =============================================================================
        // Set terms checkbox as OnClick
        // =============================================================================
        terms_checkbox = (CheckBox) view.findViewById(R.id.checkBox);
        // Looked up again after the try block so both fields are set even when colour parsing
        // threw before reaching their assignments.
        registerButton = (Button) view.findViewById(R.id.btn_signup);
        // Each tap routes to itemClicked, which enables or disables the register button from the
        // new checked state.
        terms_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(v);
            }
        });

        // Inflated with no parent because the dialog adopts it as its custom view; scrollView1
        // inside it is what the OK handler pages through.
        final View myScrollView = inflater.inflate(R.layout.scroll_text, null, false);
        TextView text = (TextView) myScrollView.findViewById(R.id.textViewWithScroll);
        // Html.fromHtml renders the markup held in the terms string resource.
        text.setText(Html.fromHtml(getResources().getString(R.string.terms)));

        //show dialog
        AlertDialog customDialog = new AlertDialog.Builder(getActivity())
                .setView(myScrollView)
                .setTitle(getResources().getString(R.string.code_terms_capital))
                .setCancelable(false)
                .setIcon(R.drawable.terms)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Left empty because the real OK handling is installed on the button after
                    // show(); setCancelable(false) also stops back or outside taps from closing
                    // it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

        // OK scrolls the terms a page further and only closes once the end is reached
        Button btn = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the button's own click listener after show() replaces the dialog's built-in
        // handling, so a tap no longer dismisses on its own. Example: with text height 3000 and
        // viewport 800, taps at y of 0, 800 and 1600 each scroll on by 800, and once y reaches
        // 2200 or more the tap dismisses.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.wtf("ScrollView", "Clicked ok");
                ScrollView mScrollView = (ScrollView) myScrollView.findViewById(R.id.scrollView1);
                // Sizes are read when the tap happens, after layout has run, so they hold real
                // pixel values.
                int height = myScrollView.findViewById(R.id.textViewWithScroll).getHeight();
                int PageHeight = mScrollView.getHeight();
                int y = mScrollView.getScrollY();
                Log.wtf("ScrollView textTotalHeight", String.valueOf(height));
                Log.wtf("ScrollView PageHeight", String.valueOf(PageHeight));
                Log.wtf("ScrollView scrollY", String.valueOf(y));
                // When the text is shorter than the viewport, height minus PageHeight is negative,
                // so y of 0 fails the test and the first tap dismisses.
                if (y < (height - PageHeight)) {
                    Log.wtf("ScrollView ", "IF 1");
                    mScrollView.smoothScrollTo(0, (y + PageHeight));
                } else {
                    Log.wtf("ScrollView ", "IF 2");
                    customDialog.dismiss();
                }
            }
        });

        // =============================================================================
        // Show terms in Alert Dialog Scroll
        // =============================================================================
        TextView terms_link = (TextView) view.findViewById(R.id.termslink);
        // Opens the terms again as a plain message dialog; unlike the opening dialog, its OK
        // closes it at once with no paging.
        terms_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setPositiveButton(
                        getResources().getString(R.string.code_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });

                AlertDialog alert = alertDialogBuilder.create();
                alert.setTitle(getResources().getString(R.string.code_terms_capital));
                alert.setMessage(Html.fromHtml(getResources().getString(R.string.terms)));
                alert.setIcon(R.drawable.terms);
                alert.setCancelable(false);
                alert.show();

            }
        });

        // =============================================================================
        // Navigate to Sign In
        // =============================================================================
        TextView link_login = (TextView) view.findViewById(R.id.link_login);
        // Replaces this fragment in content_fragment with the login screen and pushes the change
        // on the back stack, so back returns here with a freshly created view.
        link_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // =============================================================================
        // Register Button Submit - Validate - Save
        // =============================================================================
        final EditText input_first_name = (EditText) view.findViewById(R.id.input_first_name);
        final EditText input_last_name = (EditText) view.findViewById(R.id.input_last_name);
        final EditText input_email = (EditText) view.findViewById(R.id.input_email);
        final EditText input_password = (EditText) view.findViewById(R.id.input_password);
        final EditText input_reenter_password = (EditText) view.findViewById(R.id.input_reEnterPassword);
        final CountryCodePicker input_mobile_code = (CountryCodePicker) view.findViewById(R.id.input_mobile_code);
        input_mobile_code.setCountryForNameCode("GR"); // Set By default the Greek country code
        final EditText input_mobile = (EditText) view.findViewById(R.id.input_mobile);
        final EditText input_postcode = (EditText) view.findViewById(R.id.input_postcode);
        final EditText input_birth_date = (EditText) view.findViewById(R.id.input_birth_date);
        // populateSpinner looks up this same spinner by id and attaches the listener that writes
        // selected_gender.
        final Spinner input_gender = (Spinner) view.findViewById(R.id.input_gender);

        /* Populate Spinner */
        populateSpinner(view);

        // =============================================================================
        // Auto Dash for input date
        // =============================================================================
        final int[] count = {0};
        // count is a one-element array so the anonymous watcher can change it; it holds the text
        // length after the previous edit, which tells typing (length grew or stayed) from deleting
        // (length shrank).
        input_birth_date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing branch: when the length hits 4 or 7 without shrinking, a dash is appended
                // and the cursor moved to the end. Example: typing 1990 yields 1990-, and
                // continuing to 1990-05 yields 1990-05-.
                if (count[0] <= input_birth_date.getText().toString().length() &&
                        (input_birth_date.getText().toString().length() == 4 || input_birth_date.getText().toString().length() == 7))
                {
                    // setText re-enters afterTextChanged; the nested call sees length 5 or 8,
                    // matches neither branch and only updates count, so it does not loop.
                    input_birth_date.setText(input_birth_date.getText().toString() + "-");
                    int pos = input_birth_date.getText().length();
                    input_birth_date.setSelection(pos);
                }
                else if (count[0] >= input_birth_date.getText().toString().length() &&
                        (input_birth_date.getText().toString().length() == 4 || input_birth_date.getText().toString().length() == 7))
                {
                    // Deleting branch: when a backspace leaves length 4 or 7, one more character
                    // is cut, so erasing the dash of 1990- also removes the 0 and leaves 199.
                    input_birth_date.setText(input_birth_date.getText().toString().substring(0, input_birth_date.getText().toString().length() - 1));
                    int pos = input_birth_date.getText().length();
                    input_birth_date.setSelection(pos);
                }
                // Recorded after any rewrite so the next edit is compared against the final
                // length.
                count[0] = input_birth_date.getText().toString().length();
            }
        });


        // Handle Register Button Action
        registerButton.setOnClickListener(new View.OnClickListener() {
            // Checks run in a fixed order: password pattern, then equality and non-blank, then
            // connectivity; only when all pass is a request sent.
            @Override
            public void onClick(View view) {

                // =============================================================================
                // Disable Register Button click  and wait 2.5 seconds
                // =============================================================================
                registerButton.setEnabled(false);
                // Blocks double taps for 2.5 s, then the button follows the terms checkbox.
                registerButton.postDelayed(new Runnable() {
                    public void run() {
                        registerButton.setEnabled(terms_checkbox.isChecked());
                    }
                }, 2500); // 2,5s

                // =============================================================================
                // Check if password is a valid password
                // =============================================================================
                if (!isValidPassword(input_password.getText().toString().trim())) {
                    // A Handler made here binds to the main looper, so the dismiss runs on the UI
                    // thread 4 s later.
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                    dialog.setMessage(getResources().getString(R.string.code_password_requirements));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();
                    final Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 4000);

                } else {

                    // =============================================================================
                    // Check if Password Matching Validation is OK
                    // =============================================================================
                    if ((Objects.equals(input_password.getText().toString(), input_reenter_password.getText().toString())) && !(isEditTextEmpty(input_password))) {
                        // With no active network, nothing is sent and no message appears; only the
                        // 2.5 s button lockout takes effect.
                        if (isNetworkAvailable()) {

                            // This progress dialog stays up until one of the two Volley callbacks
                            // dismisses it.
                            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                            // The base URL comes from the SecurePreferences key api_url, with the
                            // registration path appended.
                            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/user_add";

                            // Body values are read from the views at tap time; type, balance and
                            // tenant_id are fixed strings.
                            JSONObject user_register_params = new JSONObject();
                            try {
                                user_register_params.put("type", "1");
                                user_register_params.put("first_name", input_first_name.getText().toString());
                                user_register_params.put("last_name", input_last_name.getText().toString());
                                user_register_params.put("password", input_password.getText().toString());
                                user_register_params.put("mobile_telephone", input_mobile.getText().toString());
                                // Both the plus-prefixed dialling code and the two-letter region
                                // code of the picker's current choice are sent.
                                user_register_params.put("mobile_telephone_code", input_mobile_code.getSelectedCountryCodeWithPlus());
                                user_register_params.put("mobile_telephone_name_code", input_mobile_code.getSelectedCountryNameCode());
                                user_register_params.put("postcode", input_postcode.getText().toString());
                                user_register_params.put("birth_date", input_birth_date.getText().toString());
                                // toString of the spinner tag gives 0, 1 or 2.
                                user_register_params.put("gender", selected_gender.toString());
                                user_register_params.put("email", input_email.getText().toString());
                                user_register_params.put("balance", "0");
                                user_register_params.put("tenant_id", "20");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //Make request
                            JsonObjectRequest register_user = new JsonObjectRequest(Request.Method.POST, url, user_register_params,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(final JSONObject response) {
                                            // Process the JSON
                                            progress.dismiss();
                                            // progress is dismissed before this check so it closes
                                            // even for a detached fragment; past the check,
                                            // getResources and getFragmentManager have a host to
                                            // use.
                                            if (!isAdded()) return;
                                            Log.wtf("RESPONSE", response.toString());

                                            try {
                                                // getString coerces a numeric or text count alike,
                                                // so any value other than 0 is treated as success
                                                // and the first element of bikers is read.
                                                if (!response.getString("count").equals("0")) {
                                                    // Save the registered user's details to SharedPreferences
                                                    final SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                                    // All puts are staged on one editor and written by
                                                    // apply at the end, so a JSONException from any
                                                    // missing key skips apply and none of the fields are
                                                    // stored.
                                                    final SharedPreferences.Editor editor = getPrefs.edit();
                                                    // Keys mirror the request fields plus id, type,
                                                    // category and the two verification flags returned
                                                    // by the server.
                                                    editor.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("id"));
                                                    editor.putString("UserFirstname", response.getJSONArray("bikers").getJSONObject(0).getString("first_name"));
                                                    editor.putString("UserLastname", response.getJSONArray("bikers").getJSONObject(0).getString("last_name"));
                                                    editor.putString("UserType", response.getJSONArray("bikers").getJSONObject(0).getString("type"));
                                                    editor.putString("UserEmail", response.getJSONArray("bikers").getJSONObject(0).getString("email"));
                                                    editor.putString("UserGender", response.getJSONArray("bikers").getJSONObject(0).getString("gender"));
                                                    editor.putString("UserMobile", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_telephone"));
                                                    editor.putString("UserMobileCode", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_telephone_code"));
                                                    editor.putString("UserMobileNameCode", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_telephone_name_code"));
                                                    editor.putString("UserPostcode", response.getJSONArray("bikers").getJSONObject(0).getString("postcode"));
                                                    editor.putString("UserCategory", response.getJSONArray("bikers").getJSONObject(0).getString("category"));
                                                    editor.putString("UserBirthDate", response.getJSONArray("bikers").getJSONObject(0).getString("birth_date"));
                                                    editor.putString("UserMobileVerified", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified"));
                                                    editor.putString("UserPaymentVerified", response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified"));
                                                    // The balance string is parsed to float, so 12.50 is
                                                    // stored as 12.5.
                                                    editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance")));
                                                    editor.apply();

                                                    // Redirect to Verification
                                                    FragmentManager fragmentManager = getFragmentManager();
                                                    // Replaces registration with the verification screen
                                                    // and keeps this step on the back stack.
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                    fragmentTransaction.replace(R.id.content_fragment, new VerificationActivity()).addToBackStack(null);
                                                    fragmentTransaction.commit();

                                                } else {
                                                    // =============================================================================
                                                    // Error
                                                    // =============================================================================
                                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                                    // A count of 0 gets the info-required message, which
                                                    // closes after 2 s.
                                                    dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                                    dialog.setMessage(getResources().getString(R.string.code_info_required));
                                                    dialog.setIcon(R.drawable.user_not_found);
                                                    dialog.show();

                                                    final Handler handler = new Handler();

                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialog.dismiss();
                                                        }
                                                    }, 2000); // 2s
                                                }
                                            } catch (JSONException e) {
                                                // =============================================================================
                                                // Error
                                                // =============================================================================
                                                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                                // A reply missing any expected key lands here and
                                                // gets the same info-required message as a zero
                                                // count.
                                                dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                                dialog.setMessage(getResources().getString(R.string.code_info_required));
                                                dialog.setIcon(R.drawable.user_not_found);
                                                dialog.show();

                                                final Handler handler = new Handler();

                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 2000); // 2s
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                // Volley reports connection failures, error status codes, the 20 s
                                // timeout and a reply body that is not valid JSON here.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // =============================================================================
                                    // Network Error
                                    // =============================================================================
                                    // handle the error
                                    progress.dismiss();
                                    // Nothing is shown once the fragment has left (the same holds
                                    // in the success path).
                                    if (!isAdded()) return;
                                    // Every cause gets the same network message for 3 s; the
                                    // details only reach the stack trace.
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                    dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                                    dialog.setIcon(R.drawable.user_not_found);
                                    dialog.show();

                                    final Handler handler = new Handler();

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    }, 3000); //3s

                                    error.printStackTrace();
                                }
                            }) {
                                // Volley asks for these headers when it builds the request;
                                // Content-Type matches the JSON body.
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> headers = new HashMap<>();
                                    // Credentials from ApiHelper are joined as user:password and
                                    // Base64-encoded with NO_WRAP, so no line break ends up in the
                                    // header value.
                                    String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                                    headers.put("Content-Type", "application/json");
                                    headers.put("Authorization", auth);
                                    return headers;
                                }
                            };

                            // A 20 s timeout with zero retries makes Volley send the POST once and
                            // report a timeout instead of posting it again.
                            register_user.setRetryPolicy(new DefaultRetryPolicy(
                                    20 * 1000,
                                    0,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            // Every submit goes through the app's one request queue.
                            getRequestQueue(getContext()).add(register_user);
                        }

                    } else {
                        // Error On Password and Re-enter password Fields
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        // Reached when the two password fields differ or the password is blank;
                        // the message closes after 1.6 s.
                        dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                        dialog.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();

                        final Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 1600);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Trims before measuring, so a field holding only spaces counts as empty.
     */
    private boolean isEditTextEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        return true;
    }

    // Method for password validation
    public boolean isValidPassword(String password) {

        // Lookaheads require at least one digit, one lowercase and one uppercase ASCII letter, no
        // whitespace anywhere, and four or more characters in total. Example: Abc1 passes, abc1
        // fails for lack of an uppercase letter, and Ab 1x fails on the space; the caller passes
        // trimmed text.
        String passwordPattern = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";
        Pattern pattern = Pattern.compile(passwordPattern);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    // =============================================================================
    // Populate Spinner - Get predefined Values from Array + Set Listener
    // =============================================================================
    public void populateSpinner(View source) {
        // Each row pairs an id string with a localised label; the id is parsed to Integer below,
        // so it must stay numeric.
        gender_array = new String[3][2];    // Array

        // Set the predefined array values
        gender_array[0][0] = "0";
        gender_array[0][1] = getResources().getString(R.string.activity_male);
        gender_array[1][0] = "1";
        gender_array[1][1] = getResources().getString(R.string.activity_female);
        gender_array[2][0] = "2";
        gender_array[2][1] = getResources().getString(R.string.activity_no_gender);

        // Map gender ids to labels
        HashMap mGenders = new HashMap<Integer, String>() {{
            // A double-brace initialiser: an anonymous HashMap subclass whose instance block reads
            // gender_array, which is why the array is filled first.
            for (int i = 0; i < gender_array.length; i++) {
                put(Integer.valueOf(gender_array[i][0]), gender_array[i][1]);
            }
        }};

        Spinner spinner = (Spinner) source.findViewById(R.id.input_gender);
        List<StringWithTag> locs = new ArrayList<>();
        // Items follow the HashMap's iteration order rather than an explicit sort; each carries
        // its id as the tag and its label as the text.
        for (Object o : mGenders.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            Integer tag = (Integer) pair.getKey();
            String label = (String) pair.getValue();
            locs.add(new StringWithTag(label, tag));
        }
        // ArrayAdapter renders each item through its toString.
        ArrayAdapter<StringWithTag> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, locs);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The tag is cast back to Integer and kept in selected_gender for the register
                // body; mGenders is used only for the log line.
                StringWithTag myItem = (StringWithTag) parentView.getItemAtPosition(position);
                Integer myID = (Integer) myItem.tag;
                Log.wtf("SPINNER ID", String.valueOf(myID));
                Log.wtf("SPINNER LABEL", (String) mGenders.get(myID));
                selected_gender = myID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    // =============================================================================
    // Enable/Disable Verification Register Button based on Checkbox CLick value
    // =============================================================================
    public void itemClicked(View v) {
        // Unchecked greys and disables the button; checked enables it with appMainColor, which
        // replaces any project colour applied in onCreateView.
        if (!terms_checkbox.isChecked()) {
            registerButton.setEnabled(false);
            registerButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
        } else {
            registerButton.setEnabled(true);
            registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.appMainColor));
        }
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
     * getActiveNetworkInfo returns null when there is no default network, and a network that is
     * present but not connected also yields false.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
