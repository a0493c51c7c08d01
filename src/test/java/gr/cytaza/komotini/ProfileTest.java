/*
 * Signs in, edits the first name and postcode on the edit screen, and checks the change on both
 * the backend and the stored preferences. The password field shows six stars, yet signing in with
 * the old password still works afterwards, so the stars are not saved as the password.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileTest extends AppHarness {

    @Test
    public void editProfileKeepsThePasswordBehindTheStars() throws Exception {
        signIn("eleni@example.com");
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        click(R.id.btn_user_edit);
        waitForScreen(EditUserActivity.class);
        // The condition is always true, so waitFor idles the main looper exactly once before
        // returning.
        waitFor(() -> true); // the stored gender is selected once the spinner is laid out

        assertEquals("Eleni", text(R.id.edit_firstname));
        assertEquals("eleni@example.com", text(R.id.edit_email));
        assertEquals("1990-05-17", text(R.id.edit_birth_date));
        assertEquals("******", text(R.id.edit_password));

        type(R.id.edit_firstname, "Maria");
        type(R.id.edit_postcode, "69132");
        click(R.id.btn_edit_user);
        waitForScreen(UserActivity.class);

        // Signing in with the unchanged password proves the stars were not stored.
        JSONObject user = post("login", new JSONObject().put("email", "eleni@example.com").put("password", "Bike2go"))
                .getJSONArray("bikers").getJSONObject(0);
        assertEquals("Maria", user.getString("first_name"));
        assertEquals("69132", user.getString("postcode"));
        // The gender user() created with stays "1" through the save.
        assertEquals("1", user.getString("gender"));
        assertEquals("Maria", prefs.getString("UserFirstname", ""));
        assertEquals("69132", prefs.getString("UserPostcode", ""));
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }
}
