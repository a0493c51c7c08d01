/*
 * Lists payment amounts as radio buttons, picks which ones are visible from the stored ProjectID,
 * and asks the user to confirm the amount they check. On Continue it stores the amount under
 * PaymentAmount in the default preferences, as the euro figure times 100, and replaces the content
 * with PaymentActivity on the back stack. On Cancel it removes PaymentAmount and stays on this
 * screen. The checked button's label text alone decides the stored amount, so the labels in the
 * layout must match the strings compared here exactly, including the space before "€".
 */
package gr.cytaza.komotini;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SelectPriceActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_selectprice, container, false);
        //Get preferences
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // UserPaymentVerified is read only for the log line below. Nothing else on this screen
        // uses it.
        String UserPaymentVerified = appPreferences.getString("UserPaymentVerified", "0");
        Log.wtf("Verified payment",UserPaymentVerified);
        //Depending on ProjectID, show different prices
        String ProjectID = appPreferences.getString("ProjectID", "0");
        // ProjectID "1" and the final else branch set the same visibilities: 3 € hidden and the
        // other five shown. A missing ProjectID reads as "0" and takes the else branch.
        if(ProjectID.equals("1")) {
            rootView.findViewById(R.id.radioPrice2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioPrice5).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice10).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice20).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice50).setVisibility(View.VISIBLE);
        } else if (ProjectID.equals("other project id")) {
            rootView.findViewById(R.id.radioPrice2).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioPrice5).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioPrice10).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioPrice20).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioPrice50).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.radioPrice2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioPrice5).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice10).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice20).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.radioPrice50).setVisibility(View.VISIBLE);
        }
        // create group selection
        RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.rg);
        // The listener fires only when the checked button changes. Tapping the button that is
        // already checked does not fire it, so after Cancel the same amount is not offered again
        // until another one is checked.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is -1 when the group's check is cleared. In that case the no-amount
                // alert in the else branch is shown instead of the confirm dialog.
                if (checkedId != -1) {
                    RadioButton radioButton = (RadioButton) rootView.findViewById(checkedId);
                    // The label is captured as final so the Continue handler can map it to an
                    // amount after the dialog closes.
                    final String radioButton_text = radioButton.getText().toString();
                    //do alert
                    AlertDialog.Builder confirm_alert = new AlertDialog.Builder(getActivity());
                    confirm_alert.setPositiveButton(getResources().getString(R.string.code_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The preferences are fetched again inside the handler because it runs
                            // later, when the user taps Continue.
                            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            final SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
                            //save payment amount and open next page
                            if (radioButton_text.equals("2 €")) {
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so PaymentActivity already reads the new value when
                                // it starts.
                                appPreferencesEditor.putString("PaymentAmount", "200").apply();
                            }
                            if (radioButton_text.equals("3 €")) {
                                appPreferencesEditor.putString("PaymentAmount", "300").apply();
                            }
                            if (radioButton_text.equals("5 €")) {
                                appPreferencesEditor.putString("PaymentAmount", "500").apply();
                            }
                            if (radioButton_text.equals("10 €")) {
                                appPreferencesEditor.putString("PaymentAmount", "1000").apply();
                            }
                            if (radioButton_text.equals("20 €")) {
                                appPreferencesEditor.putString("PaymentAmount", "2000").apply();
                            }
                            if (radioButton_text.equals("50 €")) {
                                appPreferencesEditor.putString("PaymentAmount", "5000").apply();
                            }
                            //make it
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            // Replaced and added to the back stack, so Back returns to this amount
                            // list.
                            fragmentTransaction.replace(R.id.content_fragment, new PaymentActivity())
                                                .addToBackStack(null);
                            fragmentTransaction.commit();
                            dialog.dismiss();
                        }
                    });
                    confirm_alert.setNegativeButton(getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Cancel clears any PaymentAmount stored earlier, so no stale amount
                            // is left for a later payment screen.
                            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            final SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
                            appPreferencesEditor.remove("PaymentAmount");
                            appPreferencesEditor.apply();
                            //just cancel the dialog
                            dialog.dismiss();
                        }
                    });
                    // The dialog is built from the builder above, so both buttons are attached
                    // before the title and message are set.
                    final AlertDialog confirm_dialog = confirm_alert.create();
                    confirm_dialog.setTitle(radioButton_text);
                    // The message is built as the selected-amount text, then the label, then the
                    // confirm text. For example, "5 €" sits between the two resource strings.
                    confirm_dialog.setMessage(getResources().getString(R.string.code_selected_amount)+radioButton_text+getResources().getString(R.string.code_confirm_continue));
                    confirm_dialog.setIcon(R.drawable.money);
                    confirm_dialog.show();

                } else {
                    // No amount selected
                    AlertDialog no_amount_alert = new AlertDialog.Builder(getActivity()).create();
                    no_amount_alert.setTitle(getResources().getString(R.string.code_fail));
                    no_amount_alert.setMessage(getResources().getString(R.string.code_no_amount_selected));
                    no_amount_alert.setIcon(R.drawable.money);
                    no_amount_alert.show();
                }
            }
        });
        //return view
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

    @Override
    public boolean isNetworkAvailable() {
        // Same check as the other screens: true only when there is an active network that reports
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
