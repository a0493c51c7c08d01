/*
 * Runs the bike map screen as a fragment: it draws station markers from a cached stations JSON
 * string in the default shared preferences, centres the camera, and picks which rental buttons to
 * show. A 1.5 second loop re-reads the user and rental keys from preferences and calls setButtons.
 * While a rental is active, setButtons starts three more loops: camera follow (updateMyPosition),
 * elapsed-time display (updateRentalInfo) and trip point upload (updateTripPolyline). The loops
 * share state through string flags holding "0" or "1" and the handler fields, and onDestroyView
 * stops them and resets those flags.
 */
package gr.cytaza.komotini;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MyFragment {
    /**
     * Gets onCreate and onResume from onCreateView straight after inflation; the map itself
     * arrives later through getMapAsync and is stored in googleMap.
     */
    MapView mMapView;
    /**
     * Stays null until onMapReady runs, so code that moves the camera only works once the map
     * callback has fired.
     */
    GoogleMap googleMap;
    GoogleMap map;
    /**
     * Drive the 1.5 second loop that calls setButtons; onDestroyView removes runnable from
     * handler.
     */
    Handler handler;
    Runnable runnable;
    JSONObject stations_info_json;
    JSONObject geofences_json;
    /**
     * Used for every camera move in this class, and it lies inside the 11 to 18 zoom range that
     * onMapReady sets.
     */
    int zoom=16;
    /**
     * "1" makes the updateMyPosition loop move the camera to the latest stored user position; the
     * location button toggles it and it starts at "0", so following is off until the user turns it
     * on.
     */
    String update_position="0";
    String checked_info = "0";
    /**
     * Guard for updateMyPosition: "0" lets the next call start the follow loop and sets it to "1",
     * so repeated calls from setButtons start only one loop; onDestroyView sets it back to "0".
     */
    String checked_location = "0";
    String show_report = "0";
    /**
     * Hold the trip upload loop so that onDestroyView can remove it; they are set only when
     * updateTripPolyline runs, so they stay null if no rental was ever active on this view.
     */
    Handler polyline_h;
    Runnable polyline_runnable;
    /**
     * Kept so the elapsed-time loop can be removed, both by the next updateRentalInfo call and by
     * onDestroyView.
     */
    Handler duration_h;
    /**
     * Kept only so that onDestroyView can remove the follow loop.
     */
    Handler position_h;

    /**
     * "1" while an upload loop runs, so setButtons starts updateTripPolyline only once per view;
     * it goes back to "0" in onDestroyView.
     */
    String updatingPolyline="0";

    /**
     * Derived from ProjectColor in onCreateView, with fixed defaults kept if parsing fails.
     */
    int strokeColor;
    int fillColor;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the eight onboarding pages in display order, alternating the main colour (pages 1, 3,
     * 5, 7) with the darker one (pages 2, 4, 6, 8); each page passes the same drawable for both of
     * its image arguments.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        // prepare data
        String mainColorHex = "#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor));
        String darkColorHex = "#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ProjectColor = preferences.getString("ProjectColor", "");
        // getString never returns null with a "" default, so this is always true. An empty or
        // invalid ProjectColor throws in parseColor, and the app colours stay in use.
        if (ProjectColor != null) {
            try {
                // darkColorHex is assigned before mainColorHex, so if parseColor throws, neither
                // value changes and both app colours stay in use together.
                darkColorHex = "#"+Integer.toHexString(darkerColor(Color.parseColor(ProjectColor),1.2f,1f));
                mainColorHex = ProjectColor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PaperOnboardingPage scr1 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_01),
                getResources().getString(R.string.code_slide_text_01),
                Color.parseColor(mainColorHex), R.drawable.slide_01, R.drawable.slide_01);
        PaperOnboardingPage scr2 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_02),
                getResources().getString(R.string.code_slide_text_02),
                Color.parseColor(darkColorHex), R.drawable.slide_02, R.drawable.slide_02);
        PaperOnboardingPage scr3 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_03),
                getResources().getString(R.string.code_slide_text_03),
                Color.parseColor(mainColorHex), R.drawable.slide_03, R.drawable.slide_03);
        PaperOnboardingPage scr4 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_04),
                getResources().getString(R.string.code_slide_text_04),
                Color.parseColor(darkColorHex), R.drawable.slide_04, R.drawable.slide_04);
        PaperOnboardingPage scr5 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_05),
                getResources().getString(R.string.code_slide_text_05),
                Color.parseColor(mainColorHex), R.drawable.slide_05, R.drawable.slide_05);
        PaperOnboardingPage scr6 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_06),
                getResources().getString(R.string.code_slide_text_06),
                Color.parseColor(darkColorHex), R.drawable.slide_06, R.drawable.slide_06);
        PaperOnboardingPage scr7 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_07),
                getResources().getString(R.string.code_slide_text_07),
                Color.parseColor(mainColorHex), R.drawable.slide_07, R.drawable.slide_07);
        PaperOnboardingPage scr8 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_08),
                getResources().getString(R.string.code_slide_text_08),
                Color.parseColor(darkColorHex), R.drawable.slide_08, R.drawable.slide_08);

        // The list order is the order in which the onboarding fragment shows the pages.
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr5);
        elements.add(scr6);
        elements.add(scr7);
        elements.add(scr8);
        return elements;
    }

    /**
     * Filled in by the upload loop: biker_position is the fix read on the current tick and
     * previous_biker_position is the last fix that was queued for sending.
     */
    LatLng biker_position;
    LatLng previous_biker_position;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        // The same rootView is captured by the click listeners and the refresh loop below, so they
        // all act on this inflation.
        final View rootView = inflater.inflate(R.layout.activity_map, container, false);
        checkUserRentals();
        final ImageButton update_location_button = (ImageButton) rootView.findViewById(R.id.btn_update_location);
        update_location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the follow flag and swaps the button image, updatepostionred for
                // off and updatepostiongreen for on; the updateMyPosition loop reads the flag on
                // its next 5 second tick.
                if (update_position.equals("1")) {
                    update_location_button.setImageResource(R.drawable.updatepostionred);
                    update_position="0";
                } else {
                    update_location_button.setImageResource(R.drawable.updatepostiongreen);
                    update_position="1";
                }
            }
        });

        // post runs the first refresh at once; after that each run schedules the next one 1500 ms
        // after it ends, and the catch keeps one failing refresh from stopping the loop.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // got_location is passed through to setButtons, which shows the rental buttons
                    // only when it equals "1".
                    setButtons(rootView, got_location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, 1500);
            }
        };
        handler.post(runnable);
        // Built once per view from getDataForOnboarding and reused by every tap on btn_info.
        PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ProjectColor = preferences.getString("ProjectColor", "");

        // Defaults used when ProjectColor is empty or cannot be parsed.
        strokeColor = -2224126;
        fillColor = 735973378;

        // As in getDataForOnboarding, the branch is always entered. An empty string throws at the
        // first parseColor and leaves the defaults, and a throw partway through leaves the
        // remaining buttons in their layout colours.
        if (ProjectColor != null) {
            try {
                strokeColor = darkerColor(Color.parseColor(ProjectColor),1f,1f);
                fillColor = darkerColor(Color.parseColor(ProjectColor),1f,0.30f);

                ImageButton btn_parking = (ImageButton) rootView.findViewById(R.id.btn_parking);
                btn_parking.setBackgroundColor(Color.parseColor(ProjectColor));
                Button btn_rental_complete = (Button) rootView.findViewById(R.id.btn_rental_complete);
                btn_rental_complete.setBackgroundColor(Color.parseColor(ProjectColor));
                ImageButton btn_rental_new_qr = (ImageButton) rootView.findViewById(R.id.btn_rental_new_qr);
                btn_rental_new_qr.setBackgroundColor(Color.parseColor(ProjectColor));
                ImageButton btn_rental_new_shake = (ImageButton) rootView.findViewById(R.id.btn_rental_new_shake);
                btn_rental_new_shake.setBackgroundColor(Color.parseColor(ProjectColor));
                Button btn_rental_new = (Button) rootView.findViewById(R.id.btn_rental_new);
                btn_rental_new.setBackgroundColor(Color.parseColor(ProjectColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Read once per view; a missing project position falls back to "0", which parses to
        // latitude and longitude 0.
        String project_lat = preferences.getString("ProjectLat", "0");
        String project_lng = preferences.getString("ProjectLng", "0");

        String user_latitude = preferences.getString("latitude", "0");
        String user_longitude = preferences.getString("longitude", "0");

        String StationLat = preferences.getString("StationLat", "0");
        String StationLng = preferences.getString("StationLng", "0");

        ImageButton btn_info = (ImageButton) rootView.findViewById(R.id.btn_info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the onboarding fragment over the content area without removing the map.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.content_fragment, onBoardingFragment);
                ft.commit();
                // Swiping past either end does not pop the onboarding fragment; it replaces the
                // content with a fresh MapActivity and pushes that onto the back stack.
                onBoardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
                    @Override
                    public void onRightOut() {
                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        ft.commit();
                    }
                });

                onBoardingFragment.setOnLeftOutListener(new PaperOnboardingOnLeftOutListener() {
                    @Override
                    public void onLeftOut() {
                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        ft.commit();
                    }
                });

            }
        });

        String ViewedInfo = preferences.getString("ViewedInfo", "0");
        String ViewedBikeAndPlay = preferences.getString("ViewedBikeAndPlay", "0");
        String UserCategory = preferences.getString("UserCategory", "0");
        // Shows the onboarding automatically only once, and only when UserCategory is other than
        // "0". The flag is written before performClick, so a later onCreateView does not show it
        // again.
        if (ViewedInfo.equals("0") && !UserCategory.equals("0")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ViewedInfo", "1");
            editor.apply();
            btn_info.performClick();
        }

        ImageButton btn_stations = (ImageButton) rootView.findViewById(R.id.btn_stations);
        btn_stations.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the station list in place of the map, on the back stack so Back returns
                // here.
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new StationsActivity()).addToBackStack(null);
                ft.commit();
            };
        });

        final LatLng project_center;

        // Picks the starting camera target: a stored station position first, then the stored user
        // position, then the project position. For example, StationLat "0" and latitude "1.5" with
        // longitude "2.5" gives (1.5, 2.5).
        if (!StationLat.equals("0") && !StationLng.equals("0")) {
            project_center = new LatLng(Double.parseDouble(StationLat),Double.parseDouble(StationLng));
        } else if (!user_latitude.equals("0") && !user_longitude.equals("0")) {
            project_center = new LatLng(Double.parseDouble(user_latitude),Double.parseDouble(user_longitude));
        } else {
            project_center = new LatLng(Double.parseDouble(project_lat),Double.parseDouble(project_lng));
        }

        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // Initialises the maps library before markers use BitmapDescriptorFactory; a failure
            // is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap mMap) {
                googleMap = mMap;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2")).getLayoutParams();

                // place the map's button at the bottom left
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
                //set margins
                layoutParams.setMargins(20, 20, 20, 20);
                // Without either location permission only the my-location layer is left off; the
                // style, zoom limits, camera and station markers follow all the same.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
                // Limits zoom to 11 through 18; the starting zoom of 16 lies inside this range.
                mMap.setMaxZoomPreference(18);
                mMap.setMinZoomPreference(11);
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

                // Moves the camera to the chosen centre over 2000 ms.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(project_center).zoom(zoom).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),2000,null);

                // Defaults to "0", which is not a JSON object, so the JSONObject constructor below
                // throws and no station markers are drawn.
                String stationsInfo = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("StationsInfo","0");
                // After a delay: if a station Lat/Lng is set, reset it, else move the camera to the user position
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LatLng station_center = new LatLng(0,0);
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String user_latitude = preferences.getString("latitude", "0");
                            String user_longitude = preferences.getString("longitude", "0");
                            // StationLat and StationLng here are the values captured in
                            // onCreateView, not read again. The station was already the initial
                            // camera target, so this branch only clears the stored keys, and the
                            // next view opens on the user or project position. The user position
                            // is read afresh, so a fix stored since the view opened is used.
                            if (!StationLat.equals("0") && !StationLng.equals("0")) {
                                station_center = new LatLng(Double.parseDouble(StationLat),Double.parseDouble(StationLng));
                                // Reset to zero
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("StationLat", "0");
                                editor.putString("StationLng", "0");
                                editor.apply();
                            } else if (!user_latitude.equals("0") && !user_longitude.equals("0")) {
                                station_center = new LatLng(Double.parseDouble(user_latitude),Double.parseDouble(user_longitude));
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(station_center).zoom(zoom).build();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),2000,null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);

                try {
                    // Expects an object whose "stations" member maps keys to objects with
                    // station_id, available, spaces, label, lat and lng. A JSONException ends the
                    // loop, and markers already added stay on the map.
                    stations_info_json = new JSONObject(stationsInfo);

                    Iterator<String> keys= stations_info_json.getJSONObject("stations").keys();
                    while( keys.hasNext() ) {
                        final String station_k = keys.next();

                        final String station_station_id = stations_info_json.getJSONObject("stations").getJSONObject(station_k).getString("station_id");
                        final String station_available = stations_info_json.getJSONObject("stations").getJSONObject(station_k).getString("available");
                        final String station_spaces = stations_info_json.getJSONObject("stations").getJSONObject(station_k).getString("spaces");
                        final String station_label = stations_info_json.getJSONObject("stations").getJSONObject(station_k).getString("label");
                        final Double station_lat = stations_info_json.getJSONObject("stations").getJSONObject(station_k).getDouble("lat");
                        final Double station_lng = stations_info_json.getJSONObject("stations").getJSONObject(station_k).getDouble("lng");

                        // Counts free spaces as spaces minus available and floors the result at
                        // zero. For example, spaces "10" and available "3" give "7", while
                        // available "12" against spaces "10" gives "0".
                        String free_spaces = String.valueOf(Integer.parseInt(station_spaces) - Integer.parseInt(station_available));

                        if (Integer.parseInt(free_spaces) < 0) {
                            free_spaces = "0";
                        }

                        IconGenerator iconFactory = new IconGenerator(getContext());
                        iconFactory.setColor(getContext().getResources().getColor(R.color.appMainColor));
                        iconFactory.setTextAppearance(R.style.iconGenText);
                        // Builds the HTML for the info window: plural wording by default, replaced
                        // for "0" (no bikes) and "1" (singular). A free-spaces line is then
                        // appended in the same zero, one or plural pattern; for example, 3 bikes
                        // and 7 spaces give the station label, a large 3, the plural bikes label
                        // and then "7" with the plural spaces label.
                        String text = "<p style=\"width:100%; text-align:center\">"+station_label+"</p><h1 style=\"width:100%; text-align:center\"><strong>"+station_available+"</strong></h1><p style=\"width:100%; text-align:center\">"+getResources().getString(R.string.code_available_bikes_label)+"</p>";
                        if (station_available.equals("0")) {
                            text = "<p style=\"width:100%; text-align:center\">"+station_label+"</p><p style=\"width:100%; text-align:center\">"+getResources().getString(R.string.code_no_available_bikes_label)+"</p>";
                        }
                        if (station_available.equals("1")) {
                            text = "<p style=\"width:100%; text-align:center\">"+station_label+"</p><h1 style=\"width:100%; text-align:center\"><strong>"+station_available+"</strong></h1><p style=\"width:100%; text-align:center\">"+getResources().getString(R.string.code_available_bike_label)+"</p>";
                        }
                        if (free_spaces.equals("0")) {
                            text += "<br/><hr/><p style=\"width:100%; text-align:center; color:#b0d2f7\">"+getResources().getString(R.string.code_no_available_spaces)+"</p>";
                        } else if (free_spaces.equals("1")) {
                            text += "<br/><hr/><p style=\"width:100%; text-align:center; color:#b0d2f7\">1 "+getResources().getString(R.string.code_available_space)+"</p>";
                        } else {
                            text += "<br/><hr/><p style=\"width:100%; text-align:center; color:#b0d2f7\">"+free_spaces+" "+getResources().getString(R.string.code_available_spaces)+"</p>";
                        }
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(station_lat, station_lng))
                                .title(station_label)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.station_marker));
                        // The HTML rides on the marker as its tag. The adapter is set again for
                        // each station, so the one set for the last station is the one the map
                        // keeps.
                        InfoWindowData info = new InfoWindowData();
                        info.setHTML(text);
                        CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(getContext());
                        googleMap.setInfoWindowAdapter(customInfoWindow);
                        googleMap.addMarker(markerOptions).setTag(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    /**
     * Shows or hides the active rental panel. With got_info "1" it fills in the bike and start
     * station and refreshes the elapsed time now and then every minute, in one loop that the next
     * call replaces, from TheRentalDateStart, which must be in the form yyyy-MM-dd HH:mm:ss.
     */
    public void updateRentalInfo(View view, String got_info) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        final String TheRentalID = preferences.getString("TheRentalID", "0");
        // A missing start time falls back to "-", which fails to parse each minute and leaves the
        // duration text unchanged.
        final String TheRentalDateStart = preferences.getString("TheRentalDateStart", "-");
        final String TheRentalBikeLabel = preferences.getString("TheRentalBikeLabel", "-");
        final String TheRentalStationLabel = preferences.getString("TheRentalStationLabel", "-");

        LinearLayout rental_info = (LinearLayout) view.findViewById(R.id.rental_info);
        TextView rental_bike = (TextView) view.findViewById(R.id.rental_bike);
        final TextView rental_duration = (TextView) view.findViewById(R.id.rental_duration);
        TextView rental_start_station = (TextView) view.findViewById(R.id.rental_start_station);
        if (got_info.equals("1")) {
            rental_info.setVisibility(View.VISIBLE);
            rental_bike.setText(TheRentalBikeLabel);
            rental_start_station.setText(TheRentalStationLabel);

            // The loop started by the previous call is removed, so only one runs at a time.
            if (duration_h != null) duration_h.removeCallbacksAndMessages(null);
            final Handler handler = new Handler();
            duration_h = handler;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops the loop when the fragment has been detached, because
                    // getDurationString and the views depend on it.
                    if (!isAdded()) return;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date date = format.parse(TheRentalDateStart);
                        System.out.println(date);
                        Date today = new Date();
                        long duration  = today.getTime() - date.getTime();
                        // Whole minutes, truncated. For example, a start of 10:00:00 and now
                        // 10:45:30 give 2,730,000 ms, which is 45 minutes; a start time in the
                        // future leaves the text as it was.
                        long diffMinutes = duration / 60 / 1000;
                        if (date.before(today)) {
                            rental_duration.setText(getDurationString(String.valueOf(diffMinutes)));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Reschedules even after a parse failure, so the loop keeps running each
                    // minute until it is removed.
                    handler.postDelayed(this, 60000);
                }
            }, 100);
        } else {
            rental_info.setVisibility(View.GONE);
        }
    }

    public void updateMyPosition(final Context context) {
        if (checked_location.equals("0")) {
            checked_location = "1";
            final Handler handler = new Handler();
            position_h = handler;
            // The first tick comes after 100 ms and then every 5000 ms; each tick reads the latest
            // stored position, so the camera tracks whatever position was last saved to
            // preferences.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (update_position.equals("1")) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            String user_latitude = preferences.getString("latitude", "0");
                            String user_longitude = preferences.getString("longitude", "0");
                            if (!user_latitude.equals("0") && !user_longitude.equals("0")) {
                                LatLng project_center = new LatLng(Double.parseDouble(user_latitude),Double.parseDouble(user_longitude));
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(project_center).zoom(zoom).build();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),2000,null);
                            }
                        }
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    handler.postDelayed(this, 5000);
                }
            }, 100);
        }
    }

    /**
     * Runs on every 1.5 second tick and shows one of four button sets. Without a UserID or a
     * verified mobile, only location search is shown. With a location and TheRentalID "-1" (the
     * default when the key is missing), search is shown. With "0", only the new rental button is
     * shown. Any other value counts as an active rental: complete rental and location follow are
     * shown, and the rental loops start.
     */
    public void setButtons(View view, String got_location) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String TheRentalID = preferences.getString("TheRentalID", "-1");
        String UserID = preferences.getString("UserID", "0");
        String UserPaymentVerified = preferences.getString("UserPaymentVerified", "0");
        String UserMobileVerified = preferences.getString("UserMobileVerified", "0");

        // This branch also skips updateRentalInfo, so a rental panel shown earlier is not hidden
        // here.
        if (UserID.equals("0") || UserMobileVerified.equals("0") ) {
            getActivity().findViewById(R.id.btn_rental_complete).setVisibility(View.GONE);
            getActivity().findViewById(R.id.btn_rental_new).setVisibility(View.GONE);
            getActivity().findViewById(R.id.btn_rental_new_qr).setVisibility(View.GONE);
            getActivity().findViewById(R.id.btn_rental_new_shake).setVisibility(View.GONE);
            getActivity().findViewById(R.id.btn_parking).setVisibility(View.GONE);
            getActivity().findViewById(R.id.search_location).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.btn_update_location).setVisibility(View.GONE);
        } else {
            // When got_location is not "1", the buttons keep their current visibility and only the
            // click listeners below are set again.
            if (got_location.equals("1")) {
                if (TheRentalID.equals("-1")) {
                    getActivity().findViewById(R.id.btn_rental_complete).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_rental_new).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_rental_new_qr).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_rental_new_shake).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_parking).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.search_location).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.btn_update_location).setVisibility(View.GONE);
                    updateRentalInfo(view, "0");
                } else if (TheRentalID.equals("0")) {
                    getActivity().findViewById(R.id.btn_rental_complete).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_rental_new).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.btn_rental_new_qr).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_rental_new_shake).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_parking).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.search_location).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_update_location).setVisibility(View.GONE);
                    updateRentalInfo(view, "0");
                } else {
                    getActivity().findViewById(R.id.btn_rental_complete).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.btn_rental_new).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_rental_new_qr).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_rental_new_shake).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_parking).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.search_location).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.btn_update_location).setVisibility(View.VISIBLE);
                    // updateMyPosition and updateRentalInfo are called on every 1.5 second tick
                    // while a rental is active. updateMyPosition starts its loop only once because
                    // of checked_location, and updateRentalInfo replaces its duration loop on each
                    // call.
                    updateMyPosition(getContext());
                    updateRentalInfo(view, "1");
                    // The flag ensures one upload loop per view even though this branch repeats
                    // every 1.5 seconds.
                    if (updatingPolyline.equals("0")) {
                        updateTripPolyline(TheRentalID,5,30);
                    }
                }
            }
        }

        // Listeners are set again on every tick; each call replaces the previous listener on the
        // same view.
        getActivity().findViewById(R.id.btn_rental_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
            ft.replace(R.id.content_fragment, new CompleteRentalSelectActivity()).addToBackStack(null);
            ft.commit();
            };
        });
        getActivity().findViewById(R.id.btn_rental_new).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
            ft.replace(R.id.content_fragment, new NewRentalSelectActivity()).addToBackStack(null);
            ft.commit();
            };
        });
    }

    /**
     * Samples the stored position every CheckInterval seconds and queues each position that
     * differs from the last one queued. Once the counter reaches SendInterval, it posts the queue
     * as JSON on each tick until a response confirms it. With 5 and 30 from setButtons, the first
     * send can happen on the sixth tick, after about 30 seconds.
     */
    public void updateTripPolyline(final String RentalID, final Integer CheckInterval, final Integer SendInterval) {
        updatingPolyline="1";
        // The queue and the counter live in the closure rather than in fields; compare is a
        // one-element array so the anonymous classes can change it. Each call starts an empty
        // queue.
        final List locations_to_send = new ArrayList();
        final Integer[] compare = {0};
        locations_to_send.clear();
        // Grows by one entry for every tick with a fix, including repeated positions, and is sent
        // whole with each request.
        final String[] locations_with_source = {""};

        try {
            polyline_h = new Handler();
            polyline_runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                       // Cleared on each tick so that, without a fix, biker_position stays null
                       // for that tick.
                       if (biker_position != null) {
                          biker_position = null;
                       }
                       if (previous_biker_position != null) {
                       } else {
                           // The first real fix always differs from (0, 0), so it is queued.
                           previous_biker_position = new LatLng(0,0);
                       }

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String user_latitude = preferences.getString("latitude", "0");
                        String user_longitude = preferences.getString("longitude", "0");
                        String user_gps_source = preferences.getString("gps_source", "-");

                       // A coordinate stored as "0" counts as no fix: nothing is queued, but the
                       // counter still advances.
                       if (user_latitude.equals("0") || user_longitude.equals("0")) {
                       } else {
                          biker_position = new LatLng(Double.parseDouble(user_latitude),Double.parseDouble(user_longitude));
                          // Appends one entry per tick with a fix, in the form "lat: 1.5 lng: 2.5
                          // source: -, " when gps_source is unset.
                          locations_with_source[0] = locations_with_source[0] + "lat: "+Double.parseDouble(user_latitude) + " lng: "+Double.parseDouble(user_longitude)+" source: "+user_gps_source+", ";
                          Log.wtf("MY LOG", "biker_position: "+biker_position.toString());

                          // Only a position that differs from the last queued one is added, so a
                          // bike standing still adds nothing to the polyline.
                          if (previous_biker_position.equals(biker_position)) {
                          } else {
                             previous_biker_position = biker_position;
                             Double[] doubleArray = {biker_position.latitude,biker_position.longitude};
                             ArrayList<Double> dArray = new ArrayList<Double>(Arrays.asList(doubleArray));
                             // Each point is a two-element list of latitude and longitude.
                             locations_to_send.add(dArray);
                             Log.wtf("MY LOG", "locations_to_send: "+locations_to_send);
                          }
                       }
                       // Counts seconds since the last confirmed send: 5, 10 and so on up to 30.
                       // It keeps growing after that until a response resets it, so every tick at
                       // or past SendInterval makes a request.
                       compare[0] = compare[0] + CheckInterval;

                       if (compare[0] >= SendInterval) {
                           // Without a network the tick only queues points, and the first tick
                           // with a network sends the whole backlog.
                           if (isNetworkAvailable()) {
                               String URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/mobile/v2/rental_polyline";
                               JSONObject jsonBody = new JSONObject();
                               // Turns the list of lists into nested arrays, for example
                               // [[1.5,2.5],[1.6,2.5]].
                               JSONArray jsonArray = new JSONArray(locations_to_send);
                               // Captures the queue length at build time, so the response clears
                               // only what this request carried.
                               final int sent = locations_to_send.size();
                               try {
                                  jsonBody.put("rental_id", RentalID);
                                  jsonBody.put("trip_polyline_coords", jsonArray);
                                  jsonBody.put("locations_with_source", locations_with_source[0]);
                                  Log.wtf("MY LOG", "jsonBody: " + jsonBody.toString());
                               } catch (JSONException e) {
                                  Log.wtf("MY LOG", "JSONException: "+e.toString());
                                  e.printStackTrace();
                               }
                               JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                                  @Override
                                  public void onResponse(JSONObject response) {
                                      Log.wtf("MY LOG", "response: "+response.toString());
                                      try {
                                          String count = response.getString("count");
                                          // The points sent and the counter are reset only when
                                          // the response carries a count other than "0"; points
                                          // added since the request was built stay. On a zero
                                          // count, a JSON error or a network error the points are
                                          // kept and sent again on the next tick together with any
                                          // new ones.
                                          if (!count.equals("0")) {
                                             Log.wtf("MY LOG", "COORDINATES SENT");
                                             // Removes the points this request sent and keeps
                                             // points queued since. For example, with 3 sent and 1
                                             // added while waiting, the list holds 4, and the
                                             // first 3 are removed, leaving 1.
                                             locations_to_send.subList(0, Math.min(sent, locations_to_send.size())).clear();
                                             compare[0] = 0;
                                          }
                                      } catch (JSONException e) {
                                          Log.wtf("MY LOG", "JSONException: "+e.toString());
                                          e.printStackTrace();
                                      }

                                  }
                               }, new Response.ErrorListener() {
                                  @Override
                                  public void onErrorResponse(VolleyError error) {
                                      Log.wtf("MY LOG", "VolleyError: "+error.toString());
                                      error.printStackTrace();
                                  }
                                }) {
                                    /**
                                     * Passing some request headers
                                     */
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        // Builds HTTP Basic authorisation by joining the ApiHelper
                                        // username and password with a colon and Base64-encoding
                                        // the result without line breaks.
                                        Map<String, String> headers = new HashMap<String, String>();
                                        String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                                        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                                        headers.put("Content-Type", "application/json");
                                        headers.put("Authorization", auth);
                                        return headers;
                                    }
                               };

                               // Waits up to 20000 ms and makes no retries, because the next tick
                               // sends the queue again anyway.
                               jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                               // Every send goes through the app's one request queue.
                               getRequestQueue(getContext()).add(jsonRequest);
                           }
                       }
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                    // Reschedules CheckInterval seconds after each run, even after an exception,
                    // for example every 5000 ms for a CheckInterval of 5.
                    polyline_h.postDelayed(this, CheckInterval * 1000);
                }
            };
            // The first sample runs as soon as the handler's looper gets to it.
            polyline_h.post(polyline_runnable);
        } catch (Exception e) {
            e.printStackTrace();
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

    /**
     * The loops post to handlers that hold this fragment. They are stopped here when the view is
     * torn down, and the flags are reset so that a new view can start its polyline and follow
     * loops again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
	    try {
           // The flag is reset before removeCallbacks, so even when polyline_h is still null and
           // the call throws, a later view can start a new upload loop.
           updatingPolyline="0";
           polyline_h.removeCallbacks(polyline_runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (duration_h != null) duration_h.removeCallbacksAndMessages(null);
        if (position_h != null) position_h.removeCallbacksAndMessages(null);
        // Lets a new view start its own follow loop in updateMyPosition.
        checked_location = "0";
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
