/*
 * Follows a rental from start to return on the map and checks that the trip of a returned rental
 * is drawn. The first test gets code_fail for an unknown bike code and then rents K001. It waits a
 * minute and checks the cached station counts. Over thirty seconds it checks that no Volley
 * dispatcher threads are added and that the main queue barely grows. A return at a full station
 * then fails and a return at one with space succeeds. The second test seeds two returned rentals
 * on the backend, only one with a polyline, and checks the drawn points.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

public class RentalTest extends AppHarness {

    @Test
    public void rentBikeThenReturnItWhereThereIsSpace() throws Exception {
        signIn("maria@example.gr");
        waitFor(() -> "0".equals(prefs.getString("TheRentalID", null)));
        Location here = new Location("gps");
        here.setLatitude(41.12);
        here.setLongitude(25.405);
        here.setTime(System.currentTimeMillis());
        // A fix is fed in before renting, as MapTest does before it expects the new-rental button.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        later(2);
        click(R.id.btn_rental_new);
        waitForScreen(NewRentalSelectActivity.class);
        // An unknown bike label is refused with the code_fail title.
        type(R.id.input_bike_code, "K099");
        click(R.id.btn_start_rental);
        assertEquals(string(R.string.code_fail), dialogTitle());
        later(3);
        type(R.id.input_bike_code, "K001");
        click(R.id.btn_start_rental);
        waitForScreen(MapActivity.class);
        assertEquals("1", prefs.getString("TheRentalID", null));
        activity.onBackPressed(); // the map's rental panel, left for a minute
        // Sixty-one seconds of looper time, just over a minute.
        later(61);
        shadowOf(activity).clickMenuItem(R.id.action_map);
        waitForScreen(MapActivity.class);
        // Reads the stations JSON the app cached in preferences: station "1" now lists three
        // available bikes.
        assertEquals("3", new JSONObject(prefs.getString("StationsInfo", "")).getJSONObject("stations").getJSONObject("1").getString("available"));
        later(2);
        assertEquals(View.VISIBLE, view(R.id.rental_info).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_rental_complete).getVisibility());
        // half a minute on the map: the trip is sent with the app's request threads, and the
        // panel's refresh, every 1.5 s, leaves one elapsed-time loop
        long threads = requestThreads();
        // Snapshot of the live Volley dispatcher threads and main-queue size before the half
        // minute. Equal threads and at most two more messages afterwards show that no request
        // queues or refresh loops piled up.
        int pending = pending();
        later(30);
        waitFor(() -> log.toString().contains("rental_polyline"));
        assertEquals(threads, requestThreads());
        assertTrue(pending() < pending + 3);

        click(R.id.btn_rental_complete);
        waitForScreen(CompleteRentalSelectActivity.class);
        // MapTest's info window shows Agora with no free spaces, so this return fails. Dimotiko
        // Parko, with six free spaces, then succeeds.
        select("Agora");
        click(R.id.btn_complete_rental);
        assertEquals(string(R.string.code_fail), dialogTitle());
        later(3);
        select("Dimotiko Parko");
        click(R.id.btn_complete_rental);
        waitForScreen(RateRentalActivity.class);
        // The app clears the rental id to "0", and the backend marks the rental returned with "1".
        assertEquals("0", prefs.getString("TheRentalID", null));
        assertEquals("1", post("rental", new JSONObject().put("user_id", prefs.getString("UserID", null)))
                .getJSONArray("rentals").getJSONObject(0).getString("returned"));
    }

    /**
     * Counts every live NetworkDispatcher thread in the JVM, not only those of this activity.
     */
    private static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /**
     * Size of the paused main looper's message queue, read through Robolectric's shadow.
     */
    private static int pending() {
        return ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize();
    }

    /**
     * The loop does not stop at a match, so with duplicate labels the last one is selected. If the
     * station is missing, the selection is unchanged and the assertion fails.
     */
    private void select(String station) {
        Spinner spinner = view(R.id.spinner_end_station);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(station)) {
                spinner.setSelection(i);
            }
        }
        assertEquals(station, spinner.getSelectedItem().toString());
    }

    @Test
    public void tripOfReturnedRentalIsDrawn() throws Exception {
        String user = signIn("kostas@example.gr").getString("id");
        JSONArray trip = new JSONArray("[[41.119,25.4052],[41.1206,25.4031],[41.1228,25.4074]]");
        // Both rentals end at station "4", but only K006 gets the trip polyline.
        for (String bike : new String[]{"K005", "K006"}) {
            String rental = post("rental_add", new JSONObject().put("user_id", user).put("bike_label", bike))
                    .getJSONArray("rentals").getJSONObject(0).getString("id");
            if (bike.equals("K006")) {
                post("rental_polyline", new JSONObject().put("rental_id", rental).put("trip_polyline_coords", trip));
            }
            post("rental_end", new JSONObject().put("rental_id", rental).put("station_id", "4"));
        }
        shadowOf(activity).clickMenuItem(R.id.action_account);
        waitForScreen(UserActivity.class);
        click(R.id.btn_user_rentals);
        waitForScreen(RentalsActivity.class);
        ListView list = view(R.id.rentals_list);
        waitFor(() -> list.getCount() == 2);
        // Position 1 has no trip button and position 0 does, so the list shows the later rental,
        // K006, first.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.trip_polyline).getVisibility());
        list.getAdapter().getView(0, null, list).findViewById(R.id.trip_polyline).performClick();
        waitForScreen(TripPolylineActivity.class);

        List<LatLng> drawn = new ArrayList<>();
        ((MapView) view(R.id.mapView)).getMapAsync(map -> drawn.addAll(map.getPolylines().get(0).getPoints()));
        waitFor(() -> !drawn.isEmpty());
        assertEquals(Arrays.asList(new LatLng(41.119, 25.4052), new LatLng(41.1206, 25.4031), new LatLng(41.1228, 25.4074)), drawn);
    }
}
