/*
 * Walks through the whole sign-up. It covers the terms dialog that appears when the account menu
 * is opened with no one signed in, and the terms checkbox that enables the sign-up button. It then
 * makes two refused attempts, a weak password and a mismatched confirmation, before a good one
 * that ends on VerificationActivity. Finally it logs in on the server to check the stored profile,
 * including the +30 code and the chosen gender tag, and checks the values saved in preferences.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignUpTest extends AppHarness {

    @Test
    public void signUp() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(RegisterActivity.class);

        // the terms: OK scrolls a page per press and closes only at their end
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        ScrollView scroll = terms.findViewById(R.id.scrollView1);
        Button ok = terms.getButton(DialogInterface.BUTTON_POSITIVE);
        boolean atEnd = false;
        // The 100-press cap makes an OK button that never closes the dialog fail the assertions
        // instead of looping forever.
        for (int presses = 0; terms.isShowing() && presses < 100; presses++) {
            // Records, before each press, whether the text is already scrolled to the bottom.
            // After the loop this shows that the press which closed the dialog came at the end of
            // the terms.
            atEnd = scroll.getScrollY() + scroll.getHeight() >= scroll.getChildAt(0).getHeight();
            ok.performClick(); // pressed in quick succession: ScrollView jumps instead of animating
            waitFor(() -> true);
        }
        assertFalse(terms.isShowing());
        assertTrue(atEnd);

        Button signUp = view(R.id.btn_signup);
        // Ticking enables the button and unticking disables it. The box is left ticked for the
        // rest of the test.
        click(R.id.checkBox);
        assertTrue(signUp.isEnabled());
        click(R.id.checkBox);
        assertFalse(signUp.isEnabled());
        click(R.id.checkBox);

        type(R.id.input_first_name, "Nikos");
        type(R.id.input_last_name, "Georgiou");
        type(R.id.input_email, "nikos@example.com");
        type(R.id.input_mobile, "6987654321");
        type(R.id.input_postcode, "69100");
        type(R.id.input_birth_date, "1985-03-09");
        Spinner gender = view(R.id.input_gender);
        gender.setSelection(2); // the spinner's third row, whose tag is sent as gender
        waitFor(() -> true); // onItemSelected runs after layout
        // The tag is kept so it can be compared with the gender the server stored.
        String genderTag = String.valueOf(((StringWithTag) gender.getSelectedItem()).tag);

        // "bike2go" has no upper-case letter, so the requirements message is expected.
        type(R.id.input_password, "bike2go");
        type(R.id.input_reEnterPassword, "bike2go");
        click(R.id.btn_signup);
        assertEquals(string(R.string.code_password_requirements), dialogMessage());
        later(4);

        type(R.id.input_password, "Bike2go");
        type(R.id.input_reEnterPassword, "Bike2goo");
        click(R.id.btn_signup);
        assertEquals(string(R.string.code_update_passwords_missmatch), dialogMessage());
        click(R.id.checkBox); // terms unticked while the double-tap guard runs
        later(3);
        // Once the guard is over, the button must stay disabled, because the terms are now
        // unticked.
        assertFalse(signUp.isEnabled());
        click(R.id.checkBox);

        type(R.id.input_reEnterPassword, "Bike2go");
        click(R.id.btn_signup);
        waitForScreen(VerificationActivity.class);

        // Logging in with the new password shows the account exists, and returns its stored
        // fields.
        JSONObject user = post("login", new JSONObject().put("email", "nikos@example.com").put("password", "Bike2go"))
                .getJSONArray("bikers").getJSONObject(0);
        assertEquals("Nikos", user.getString("first_name"));
        assertEquals("+30", user.getString("mobile_telephone_code"));
        assertEquals("1985-03-09", user.getString("birth_date"));
        assertEquals(genderTag, user.getString("gender"));
        assertEquals(user.getString("id"), prefs.getString("UserID", "0"));
        assertEquals("nikos@example.com", prefs.getString("UserEmail", ""));
        // The mobile number has not been verified yet, so the saved flag is "0".
        assertEquals("0", prefs.getString("UserMobileVerified", ""));
    }

    /**
     * Asserts that the title is the sign-up failure before returning the dialog's message.
     */
    private String dialogMessage() {
        assertEquals(string(R.string.code_signup_failure), dialogTitle());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
