/*
 * Checks the map screen against the stations the local backend serves. It covers markers and their
 * info windows, the info slides, the rental panel with location updates and the trip upload, the
 * station list, and the duration and colour helpers. mapWithMarkers waits until the map has all
 * five markers. infoWindow taps a marker found by its content description and reads its info text.
 * locate feeds a GPS fix through the shadow LocationManager.
 */
package gr.cytaza.komotini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class MapTest extends AppHarness {

    /**
     * Five is the number of stations the backend serves, the same count the station list shows.
     */
    private MapActivity mapWithMarkers() {
        MapActivity map = waitForScreen(MapActivity.class);
        waitFor(() -> map.googleMap != null && map.googleMap.getMarkers().size() == 5);
        return map;
    }

    /**
     * Taps the first view whose content description contains the station name and returns the
     * opened info window's text. If no view matches, found.get(0) throws
     * IndexOutOfBoundsException.
     */
    private String infoWindow(String station) {
        MapView mapView = view(R.id.mapView);
        ArrayList<View> found = new ArrayList<>();
        mapView.findViewsWithText(found, station, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        return ((TextView) mapView.findViewById(R.id.info_html)).getText().toString();
    }

    private void locate(double lat, double lng) {
        // The fix goes to the shadow LocationManager, which passes it to the app's registered
        // listeners as a GPS reading.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void startShowsTheStationsWithTheirBikesAndSpaces() {
        startApp();
        mapWithMarkers();
        assertEquals(string(R.string.ProjectColor), prefs.getString("ProjectColor", ""));
        // (?s) lets .* cross line breaks. The texts switch between "1 bike", "No bikes" for zero
        // and "No free spaces" for zero.
        assertTrue(infoWindow("Plateia Eirinis").matches("(?s)Plateia Eirinis\\s+4\\s+bikes available.*4 free spaces\\s*"));
        assertTrue(infoWindow("Roloi").matches("(?s)Roloi\\s+1\\s+bike available.*5 free spaces\\s*"));
        assertTrue(infoWindow("Dimotiko Parko").matches("(?s)Dimotiko Parko\\s+No bikes available.*6 free spaces\\s*"));
        assertTrue(infoWindow("Agora").matches("(?s)Agora\\s+2\\s+bikes available.*No free spaces\\s*"));
        later(2);
        // Nobody is signed in here, and after two seconds the search control shows while the
        // new-rental button stays gone.
        assertEquals(View.VISIBLE, view(R.id.search_location).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_rental_new).getVisibility());

        // a rider who refused the location permission still gets the stations
        shadowOf(activity).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fresh MapActivity after the denial shows the stations still load without location.
        activity.showFragment(new MapActivity());
        mapWithMarkers();
    }

    @Test
    public void infoSlidesOpenOnceByThemselvesThenOnTheButton() {
        // ViewedInfo is left unset, so launch opens the info slides before the map.
        prefs.edit().putString("UserCategory", "1").commit();
        launch();
        waitFor(() -> screen() instanceof PaperOnboardingFragment);
        activity.showFragment(new MapActivity());
        mapWithMarkers();
        // One second on the map with the slides already seen leaves the map current, so the slides
        // do not reopen by themselves.
        later(1);
        assertTrue(screen() instanceof MapActivity);
        click(R.id.btn_info);
        waitFor(() -> screen() instanceof PaperOnboardingFragment);
    }

    @Test
    public void rentalShowsItsPanelFollowsTheRiderAndSendsTheTrip() throws Exception {
        String userID = signIn("nikos@example.org").getString("id");
        // "0" means the app has loaded the rider's state and found no rental.
        waitFor(() -> "0".equals(prefs.getString("TheRentalID", null)));
        // This first fix becomes the first point of the trip checked at the end.
        locate(41.1190, 25.4052);
        later(2);
        assertEquals(View.VISIBLE, view(R.id.btn_rental_new).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_rental_complete).getVisibility());

        // The rental is made directly on the backend, so the app only learns of it when a new
        // MapActivity loads.
        post("rental_add", new JSONObject().put("user_id", userID).put("bike_label", "K002"));
        activity.showFragment(new MapActivity());
        MapActivity map = mapWithMarkers();
        waitFor(() -> !prefs.getString("TheRentalID", "0").equals("0"));
        later(2);
        assertEquals(View.VISIBLE, view(R.id.btn_rental_complete).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_rental_new).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rental_info).getVisibility());
        assertEquals("K002", ((TextView) view(R.id.rental_bike)).getText().toString());
        assertEquals("Plateia Eirinis", ((TextView) view(R.id.rental_start_station)).getText().toString());
        // A rental that has just started shows zero minutes.
        assertEquals("0 minutes", ((TextView) view(R.id.rental_duration)).getText().toString());

        click(R.id.btn_update_location);
        // Second fix; after six seconds the camera has moved onto it.
        locate(41.1206, 25.4031);
        later(6);
        assertEquals(new LatLng(41.1206, 25.4031), map.googleMap.getCameraPosition().target);
        // Twenty more seconds of looper time let the periodic trip upload run. The backend is then
        // polled until it stores both fixes in order, with 41.1190 written as 41.119.
        later(20);
        waitFor(() -> {
            try {
                return post("rental", new JSONObject().put("user_id", userID)).getJSONArray("rentals").getJSONObject(0)
                        .getString("trip_polyline").equals("[[41.119,25.4052],[41.1206,25.4031]]");
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so post's exceptions are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void stationListOpensTheMapOnTheTappedStation() {
        startApp();
        mapWithMarkers();
        answersHeldDuring(() -> { // the list left before its stations arrive
            click(R.id.btn_stations);
            waitForScreen(StationsActivity.class);
            activity.onBackPressed();
            mapWithMarkers();
        });
        click(R.id.btn_stations);
        waitForScreen(StationsActivity.class);
        ListView list = view(R.id.stations_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // Position 1 is the second station. Rows 2 and 3 check the singular "1 bike" and the zero
        // "No bikes" wordings.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Dimarcheio", ((TextView) row.findViewById(R.id.station_label)).getText().toString());
        assertEquals("3 bikes available", ((TextView) row.findViewById(R.id.station_bikes)).getText().toString());
        assertEquals("3 free spaces", ((TextView) row.findViewById(R.id.station_spaces)).getText().toString());
        assertEquals("1 bike available", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.station_bikes)).getText().toString());
        assertEquals("No bikes available", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.station_bikes)).getText().toString());
        // Tapping the row opens the map centred on that station, 41.1206, 25.4031. After use the
        // stored StationLat reads "0".
        row.performClick();
        MapActivity map = mapWithMarkers();
        later(4);
        assertEquals(new LatLng(41.1206, 25.4031), map.googleMap.getCameraPosition().target);
        assertEquals("0", prefs.getString("StationLat", ""));
        // Back returns to the list, which must fill again with all five stations.
        activity.onBackPressed();
        waitForScreen(StationsActivity.class);
        ListView again = view(R.id.stations_list);
        waitFor(() -> again.getAdapter() != null);
        assertEquals(5, again.getAdapter().getCount());
    }

    @Test
    public void durationWordsAndColours() {
        MapActivity map = startApp();
        // Minutes come in as a string. 61 gives one hour and one minute; 120 gives "2 hours" with
        // no minute part.
        assertEquals("1 minute", map.getDurationString("1"));
        assertEquals("59 minutes", map.getDurationString("59"));
        assertEquals("1 hour", map.getDurationString("60"));
        assertEquals("1 hour and 1 minute", map.getDurationString("61"));
        assertEquals("2 hours", map.getDurationString("120"));
        assertEquals("2 hours and 5 minutes", map.getDurationString("125"));
        // A factor of 2 halves each channel, so 200, 100, 0 becomes 100, 50, 0 at full alpha. An
        // alpha fraction of 0.3 gives 255 × 0.3 = 76.5, which the helper makes 77 while the factor
        // 1 leaves the channels unchanged.
        assertEquals(Color.argb(255, 100, 50, 0), map.darkerColor(Color.rgb(200, 100, 0), 2f, 1f));
        assertEquals(Color.argb(77, 200, 100, 0), map.darkerColor(Color.rgb(200, 100, 0), 1f, 0.3f));
    }
}
