/*
 * Checks, under Robolectric, rules the screens rely on. These are the password check shared by
 * RegisterActivity and EditUserActivity, the automatic dash in the birth-date field, and how
 * RentalsAdapter words a row's duration, cost and distance. It also checks that Stations never
 * reports fewer than zero free spaces. The row helper builds one Rentals and asks a new adapter
 * for its view.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the account and rental screens rest on. */
public class RulesTest extends AppHarness {

    @Test
    public void passwordNeedsDigitLowerUpperAndNoSpace() {
        RegisterActivity register = new RegisterActivity();
        EditUserActivity edit = new EditUserActivity();
        for (String password : new String[]{"Ab1c", "Bike2go"}) {
            assertTrue(password, register.isValidPassword(password));
            assertTrue(password, edit.isValidPassword(password));
        }
        // Each of these breaks one rule. "Ab1" is one character shorter than the shortest valid
        // "Ab1c". The next three lack an upper-case letter, a lower-case letter and a digit, "Ab
        // 1c" holds a space, and the last is empty.
        for (String password : new String[]{"Ab1", "ab1c", "AB1C", "Abcd", "Ab 1c", ""}) {
            assertFalse(password, register.isValidPassword(password));
            assertFalse(password, edit.isValidPassword(password));
        }
    }

    @Test
    public void birthDateGetsItsDashes() {
        startApp();
        show(new RegisterActivity());
        EditText date = view(R.id.input_birth_date);
        for (char c : "1990".toCharArray()) {
            date.append(String.valueOf(c));
        }
        assertEquals("1990-", date.getText().toString());
        // deleting the dash takes the digit before it, so typing that digit again brings the dash back
        date.getText().delete(4, 5);
        assertEquals("199", date.getText().toString());
        date.append("0");
        assertEquals("1990-", date.getText().toString());
    }

    @Test
    public void rentalRowWording() {
        // Under 60 minutes only minutes are shown, and whole hours only hours. Otherwise both are
        // joined with "and", singular at 1, so 121 becomes "2 hours and 1 minute".
        String[][] durations = {{"1", "1 minute"}, {"59", "59 minutes"}, {"60", "1 hour"}, {"61", "1 hour and 1 minute"},
                {"62", "1 hour and 2 minutes"}, {"120", "2 hours"}, {"121", "2 hours and 1 minute"}, {"125", "2 hours and 5 minutes"}};
        for (String[] d : durations) {
            View row = row(d[0], "0.5", "1234");
            assertEquals("Duration: " + d[1], text(row, R.id.duration));
        }
        View row = row("45", "0.5", "1234");
        // The cost "0.5" must show two decimals and the euro sign, and the metres "1234" must show
        // as "1.234 km".
        assertEquals("Cost: 0.50€", text(row, R.id.cost));
        assertEquals("Distance: 1.234 km", text(row, R.id.distance));
        assertEquals(View.VISIBLE, row.findViewById(R.id.distance).getVisibility());
    }

    @Test
    public void freeSpacesNeverGoBelowZero() {
        // With "2" and "6" the free spaces come out as 4. With "7" and "6" they would be -1, which
        // must be shown as "0".
        assertEquals("4", new Stations("1", "Agora", "2", "6", "41.1", "25.4").getStationAvailableSpaces());
        assertEquals("0", new Stations("1", "Agora", "7", "6", "41.1", "25.4").getStationAvailableSpaces());
    }

    private static View row(String minutes, String cost, String metres) {
        Rentals rental = new Rentals("1", "2026-01-01 10:00:00", "2026-01-01 11:00:00", "Agora", "Roloi",
                minutes, metres, cost, "7", "K001", "1", "0", "");
        // The parent is a FrameLayout on the application context, only so that getView has
        // somewhere to inflate the row.
        return new RentalsAdapter(Collections.singletonList(rental), new RentalsActivity())
                .getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
