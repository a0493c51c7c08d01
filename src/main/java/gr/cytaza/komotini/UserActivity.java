/*
 * Shows the profile and balance stored in the default SharedPreferences and wires six buttons to a
 * single listener. That listener picks the next screen by view id and replaces this page with a
 * new instance of it, on the back stack. All values are read in onCreateView, so returning here
 * with Back shows what the other screens have stored since then.
 */
package gr.cytaza.komotini;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * User page: the stored profile and balance, with buttons to the other account screens.
 */
public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View rootView = inflater.inflate(R.layout.activity_user, container, false);

        // Missing names, email or mobile show as empty text; a missing balance shows as 0.00.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        ((TextView) rootView.findViewById(R.id.user_name)).setText(pref.getString("UserFirstname", "") + " " + pref.getString("UserLastname", ""));
        ((TextView) rootView.findViewById(R.id.user_email)).setText(pref.getString("UserEmail", ""));
        ((TextView) rootView.findViewById(R.id.user_mobile)).setText(pref.getString("UserMobileCode", "") + pref.getString("UserMobile", ""));
        ((TextView) rootView.findViewById(R.id.user_balance)).setText(String.format("%.2f", pref.getFloat("UserBalance", 0f)) + "€");

        // The verification button is only offered while the mobile number is not verified
        Button btn_user_verify = (Button) rootView.findViewById(R.id.btn_user_verify);
        // A missing flag counts as "0", so the button is shown until a value other than "0" is
        // stored. For example, "1" hides it.
        btn_user_verify.setVisibility(pref.getString("UserMobileVerified", "0").equals("0") ? View.VISIBLE : View.GONE);

        // Each button swaps in a new instance of its screen
        View.OnClickListener open_screen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Five ids are matched explicitly. The else branch is reached only by
                // btn_user_verify, the sixth and last view given this listener.
                Fragment fragment;
                if (v.getId() == R.id.btn_user_edit) {
                    fragment = new EditUserActivity();
                } else if (v.getId() == R.id.btn_user_rentals) {
                    fragment = new RentalsActivity();
                } else if (v.getId() == R.id.btn_user_payments) {
                    fragment = new PaymentsActivity();
                } else if (v.getId() == R.id.btn_user_topup) {
                    fragment = new SelectPriceActivity();
                } else if (v.getId() == R.id.btn_user_report) {
                    fragment = new ReportActivity();
                } else {
                    fragment = new VerificationActivity();
                }
                // Back pops the new screen and recreates this page, which then reads the stored
                // values again.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, fragment).addToBackStack(null);
                ft.commit();
            }
        };
        // The mobile number above joins the code and the number with no separator. The balance is
        // formatted with the default locale, so it may show as "12,50€" rather than "12.50€".
        rootView.findViewById(R.id.btn_user_edit).setOnClickListener(open_screen);
        rootView.findViewById(R.id.btn_user_rentals).setOnClickListener(open_screen);
        rootView.findViewById(R.id.btn_user_payments).setOnClickListener(open_screen);
        rootView.findViewById(R.id.btn_user_topup).setOnClickListener(open_screen);
        rootView.findViewById(R.id.btn_user_report).setOnClickListener(open_screen);
        // The listener is attached even when the button is hidden; a GONE button receives no taps.
        btn_user_verify.setOnClickListener(open_screen);

        return rootView;
    }
}
