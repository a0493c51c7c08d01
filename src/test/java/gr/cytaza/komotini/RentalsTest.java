/*
 * Drives the rentals screen through the running app. The ride helper creates finished rentals by
 * posting rental_add, rental_polyline and rental_end straight to the server. openRentals then goes
 * from the account menu to the list and waits until the adapter holds the expected number of rows.
 * The first test checks the totals, the rate button or stars on each row, and that the new-rental
 * controls vanish once a rental is open. The second test rates a rental through the rate screen.
 * Each test sets the user field before calling ride, because ride reads it.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RentalsTest extends AppHarness {

    private String user;

    /** A finished rental of the bike from its station, along the points, ended at station 4; its id. */
    private String ride(String bike, double[]... points) throws Exception {
        // The new rental is expected as the first element of "rentals". If the answer lists none,
        // getJSONObject(0) throws JSONException and the test fails here.
        String id = post("rental_add", new JSONObject().put("user_id", user).put("bike_label", bike))
                .getJSONArray("rentals").getJSONObject(0).getString("id");
        JSONArray coords = new JSONArray();
        // Each point is sent as a [lat, lng] pair. With no points, as in rateARental, an empty
        // array is posted.
        for (double[] p : points) {
            coords.put(new JSONArray().put(p[0]).put(p[1]));
        }
        post("rental_polyline", new JSONObject().put("rental_id", id).put("trip_polyline_coords", coords));
        post("rental_end", new JSONObject().put("rental_id", id).put("station_id", "4"));
        return id;
    }

    private ListView openRentals(int rows) {
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        click(R.id.btn_user_rentals);
        waitForScreen(RentalsActivity.class);
        ListView list = view(R.id.rentals_list);
        // Waits for the adapter to exist and to hold exactly the expected count, so a list that is
        // still loading is never read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static int visibility(ListView list, int row, int id) {
        // Builds a fresh row from the adapter rather than using the on-screen child, so rows that
        // are not laid out can still be checked.
        return list.getAdapter().getView(row, null, list).findViewById(id).getVisibility();
    }

    @Test
    public void rentalsListTotalsAndTheOpenRental() throws Exception {
        user = signIn("eleni@example.com").getString("id");
        String rated = ride("K001", new double[]{41.1190, 25.4052}, new double[]{41.1280, 25.4052});
        post("add_rating", new JSONObject().put("rental_id", rated).put("rate", "4"));
        ride("K005", new double[]{41.1206, 25.4031}, new double[]{41.1206, 25.4151});
        // Adds up the server's distances in metres. The screen must show that sum divided by
        // 1000.0 in Java's double form plus " km", so 1500 metres gives "1.5 km".
        long metres = 0;
        JSONArray rentals = post("rental", new JSONObject().put("user_id", user)).getJSONArray("rentals");
        for (int i = 0; i < rentals.length(); i++) {
            metres += rentals.getJSONObject(i).getLong("distance");
        }

        ListView list = openRentals(2);
        assertEquals("2", ((TextView) view(R.id.total_rentals)).getText().toString());
        assertEquals(metres / 1000.0 + " km", ((TextView) view(R.id.total_distance)).getText().toString());
        assertEquals(View.VISIBLE, visibility(list, 0, R.id.rate_press)); // newest first: unrated
        assertEquals(View.GONE, visibility(list, 0, R.id.rate_stars));
        // Row 1 is the older K001 ride, which was rated above, so it shows stars instead of the
        // rate button.
        assertEquals(View.GONE, visibility(list, 1, R.id.rate_press));
        assertEquals(View.VISIBLE, visibility(list, 1, R.id.rate_stars));
        assertEquals(View.VISIBLE, view(R.id.btn_rent).getVisibility());
        // While no rental is open, both new-rental buttons lead to NewRentalSelectActivity. The
        // list must be opened again in between, because the first click leaves it.
        click(R.id.btn_rent);
        waitForScreen(NewRentalSelectActivity.class);
        openRentals(2);
        click(R.id.btn_scanqr);
        waitForScreen(NewRentalSelectActivity.class);

        // Opens a rental for K008 on the server and never ends it, so the list has 3 rows and
        // every new-rental control must be hidden.
        post("rental_add", new JSONObject().put("user_id", user).put("bike_label", "K008"));
        openRentals(3);
        assertEquals(View.GONE, view(R.id.btn_rent).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_scanqr).getVisibility());
        assertEquals(View.GONE, view(R.id.text_newrental).getVisibility());
    }

    @Test
    public void rateARental() throws Exception {
        user = signIn("eleni@example.com").getString("id");
        // A ride with no points, so its distance is 0.
        ride("K001");
        ListView list = openRentals(1);
        // This click goes to the real child view, so the ListView must have laid out its single
        // row first.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.rate_press).performClick();
        waitForScreen(RateRentalActivity.class);

        // Submitting before any star is chosen must be refused with the failure dialog.
        click(R.id.btn_submit);
        assertEquals(string(R.string.activity_rate_failed), dialogTitle());
        later(4);

        click(R.id.star_3);
        click(R.id.btn_submit);
        assertEquals(string(R.string.rate_complete), dialogTitle());
        controller.pause().stop(); // the app sent to the background during the thank-you
        later(4);
        controller.start().resume();
        // After the app is brought back, the screen must still return to the rentals list, even
        // though the delay passed while the app was stopped.
        waitForScreen(RentalsActivity.class);
        // Index 0 is the only rental this user has, and the rate is read back from the server.
        assertEquals("3", post("rental", new JSONObject().put("user_id", user))
                .getJSONArray("rentals").getJSONObject(0).getString("rate"));
    }
}
