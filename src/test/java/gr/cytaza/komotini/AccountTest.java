/*
 * Drives the account flows through MainActivity against the local backend that AppHarness starts
 * for each test. The first test creates an unverified user and accepts the terms dialog on the
 * register screen. It then fails one sign-in and passes a second, fails verification with a wrong
 * code, and verifies from the user page with the code read from the backend's printed output. The
 * second test signs in a verified user, checks the profile fields on the user page, and opens each
 * sub-screen in turn.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppHarness {

    @Test
    public void signInFromRegisterThenVerifyMobile() throws Exception {
        // The user exists on the backend but is unverified, so a good sign-in here is expected to
        // lead to VerificationActivity rather than the map.
        user("eleni@example.gr", false);
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(RegisterActivity.class);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // The offset is far past any content height; ScrollView clamps it, so the text ends up
        // scrolled to its end before the positive button is pressed.
        terms.findViewById(R.id.scrollView1).scrollTo(0, 1000000);
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(terms.isShowing());
        click(R.id.link_login);
        waitForScreen(LoginActivity.class);
        type(R.id.login_email, "eleni@example.gr");
        // Differs from the password user() stored only in the case of its first letter, so this
        // attempt must fail.
        type(R.id.login_password, "bike2go");
        click(R.id.btn_login);
        assertEquals(string(R.string.user_login_failure), dialogTitle());
        // Three seconds of main-looper time pass so the failure dialog's timed work runs before
        // the second attempt.
        later(3);
        type(R.id.login_password, "Bike2go");
        click(R.id.btn_login);
        waitForScreen(VerificationActivity.class);
        // The verified flag is kept as a string, "0" or "1", in the default preferences.
        assertEquals("0", prefs.getString("UserMobileVerified", null));
        // smsCode matches exactly four digits, so this five-digit code can never be the one the
        // backend sent.
        type(R.id.verification_code, "12345");
        click(R.id.btn_verify);
        assertEquals(string(R.string.user_verify_failure), dialogTitle());
        later(3);

        // The account menu now opens UserActivity, which still offers verification while the
        // stored flag is "0".
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        assertEquals(View.VISIBLE, view(R.id.btn_user_verify).getVisibility());
        click(R.id.btn_user_verify);
        waitForScreen(VerificationActivity.class);
        // smsCode returns the last match in the captured output, here the code sent after sign-up.
        type(R.id.verification_code, smsCode());
        click(R.id.btn_verify);
        waitForScreen(UserActivity.class);
        assertEquals("1", prefs.getString("UserMobileVerified", null));
        assertEquals(View.GONE, view(R.id.btn_user_verify).getVisibility());
    }

    @Test
    public void userPageShowsProfileAndLeadsToEachScreen() throws Exception {
        // signIn creates the user already verified, so the verify button is expected gone.
        signIn("eleni@example.gr");
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        assertEquals("Eleni Petrou", ((TextView) view(R.id.user_name)).getText().toString());
        assertEquals("eleni@example.gr", ((TextView) view(R.id.user_email)).getText().toString());
        assertEquals("+306912345678", ((TextView) view(R.id.user_mobile)).getText().toString());
        assertEquals(View.GONE, view(R.id.btn_user_verify).getVisibility());

        // The two arrays are parallel: index i pairs each button with the fragment type it should
        // open, so they must keep the same order and length.
        int[] buttons = {R.id.btn_user_payments, R.id.btn_user_edit, R.id.btn_user_rentals, R.id.btn_user_topup, R.id.btn_user_report};
        Class<?>[] screens = {PaymentsActivity.class, EditUserActivity.class, RentalsActivity.class, SelectPriceActivity.class, ReportActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A lambda needs an effectively final variable, and the loop index changes.
            int button = i;
            answersHeldDuring(() -> { // each screen is left before its list arrives
                click(buttons[button]);
                // asSubclass throws ClassCastException unless each listed screen extends
                // MyFragment.
                waitForScreen(screens[button].asSubclass(MyFragment.class));
                // Going back while the backend still holds the screen's request leaves the screen
                // before its answer arrives.
                activity.getOnBackPressedDispatcher().onBackPressed();
                waitForScreen(UserActivity.class);
            });
        }
    }
}
