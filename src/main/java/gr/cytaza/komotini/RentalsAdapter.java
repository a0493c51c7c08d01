/*
 * Adapts the fragment's list of Rentals to rows for its ListView, inflating a new row on each
 * getView call. Only rentals whose returned value is "1" show end station, end date, formatted
 * duration, cost and distance, plus an optional trip-map link and either a rating prompt or a star
 * image. Other rentals hide the end station, end date, duration and cost. Start station, start
 * date and bike label are filled for every row. Taps replace the content fragment with
 * TripPolylineActivity or RateRentalActivity through the owning fragment's FragmentManager.
 */
package gr.cytaza.komotini;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

public class RentalsAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list object, so the adapter reads
     * RentalsActivity's own list.
     */
    private List<Rentals> rentals = new ArrayList<Rentals>();
    private RentalsActivity activity;

    public RentalsAdapter(List<Rentals> rentals, RentalsActivity activity) {
        super();
        this.rentals = rentals;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return rentals.size();
    }

    @Override
    public Object getItem(int position) {
        return rentals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.rentals_adapter_item, parent, false);

        final Rentals item = rentals.get(position);

        // Only the exact text "1" counts as returned; any other value takes the else branch.
        if (item.getReturned().equals("1")) {
            // If the GIF fails to load, gifdrawable stays null and the icon gets a null
            // background.
            GifDrawable gifdrawable = null;
            try {
                gifdrawable = new GifDrawable( view.getContext().getResources(), R.drawable.check );
            } catch (IOException e) {
                e.printStackTrace();
            }

            final GifTextView gifTextView = (GifTextView)view.findViewById(R.id.complete_icon);
            gifTextView.setBackground(gifdrawable);

            TextView tv_to_station = (TextView)view.findViewById(R.id.to_station);
            tv_to_station.setText(view.getResources().getString(R.string.code_to)+item.getEndStation());

            TextView tv_to_date = (TextView)view.findViewById(R.id.to_date);
            tv_to_date.setText(view.getResources().getString(R.string.code_date)+item.getEndDate());

            // Duration is parsed as whole minutes. Below 60, 1 uses the singular label; 45 gives
            // "45" plus the minutes label. From 60 to 119, 60 gives the one-hour label, 61 gives
            // one hour and 1 minute, and 90 gives one hour and 30 minutes.
            Integer i_duration = Integer.parseInt(item.getDuration());
            String min_sec;
            if (i_duration < 60) {
                if (i_duration == 1)
                    min_sec = i_duration + view.getResources().getString(R.string.code_minute);
                else
                    min_sec = i_duration + view.getResources().getString(R.string.code_minutes);
            } else if (i_duration < 120) {
                if (i_duration % 60 == 0)
                    min_sec = view.getResources().getString(R.string.code_1_hour);
                else if (i_duration % 60 ==1)
                    min_sec = view.getResources().getString(R.string.code_1_hour_and)+(i_duration % 60)+view.getResources().getString(R.string.code_minute);
                else
                    min_sec = view.getResources().getString(R.string.code_1_hour_and)+(i_duration % 60)+view.getResources().getString(R.string.code_minutes);
            } else {
                // Two hours or more. For example, 135 gives 2 hours-and 15 minutes.
                if (i_duration % 60 == 0)
                    min_sec = i_duration/60+view.getResources().getString(R.string.code_hours);
                else if (i_duration % 60 == 1)
                    min_sec = i_duration/60+view.getResources().getString(R.string.code_hours_and)+(i_duration % 60)+view.getResources().getString(R.string.code_minute);
                else
                    min_sec = i_duration/60+view.getResources().getString(R.string.code_hours_and)+(i_duration % 60)+view.getResources().getString(R.string.code_minutes);
            }
            TextView tv_duration = (TextView)view.findViewById(R.id.duration);
            tv_duration.setText(view.getResources().getString(R.string.code_duration)+min_sec);

            // Formats with two decimals in the default locale, so "3.5" becomes "3.50", and the
            // euro sign is appended.
            String cost = String.format("%.2f",Float.parseFloat(item.getCost()));
            TextView tv_cost = (TextView)view.findViewById(R.id.cost);
            tv_cost.setText(view.getResources().getString(R.string.code_cost)+cost+"\u20ac");

            // The distance view is made visible only when distance is not "0", but its text is set
            // below in every case.
            if (!item.getDistance().equals("0")) {
                TextView tv_distance = (TextView)view.findViewById(R.id.distance);
                tv_distance.setVisibility(View.VISIBLE);
            }

            Integer i_distance = Integer.parseInt(item.getDistance());
            // Divides by 1000.0 for display: 2500 gives 2.5.
            Double dKM = Math.round(i_distance)/1000.0;
            String distance = String.valueOf(dKM);
            TextView tv_distance = (TextView)view.findViewById(R.id.distance);
            tv_distance.setText(view.getResources().getString(R.string.code_distance)+distance+view.getResources().getString(R.string.activity_km));

            // org.json's getString turns a JSON null into the text "null", so that text is treated
            // like an absent polyline, and the map icon stays hidden.
            if (item.getTripPolyline() != null && !item.getTripPolyline().isEmpty() && !item.getTripPolyline().equals("null") && !item.getTripPolyline().equals("")) {
                Log.wtf("item.getTripPolyline()", item.getTripPolyline());
                ImageView iv_trip_polyline = (ImageView)view.findViewById(R.id.trip_polyline);
                iv_trip_polyline.setVisibility(View.VISIBLE);
                iv_trip_polyline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the owning fragment's FragmentManager and adds the change to the
                        // back stack, so Back returns to the rentals list.
                        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations( R.anim.enter,  R.anim.exit, R.anim.pop_enter,  R.anim.pop_exit);
                        TripPolylineActivity tripPolylineAct = new TripPolylineActivity();
                        Bundle bundle = new Bundle();
                        // The map screen receives the encoded route under the key "trip_polyline".
                        bundle.putString("trip_polyline", item.getTripPolyline());
                        tripPolylineAct.setArguments(bundle);
                        transaction.replace(R.id.content_fragment, tripPolylineAct).addToBackStack(null);
                        transaction.commit();
                    }
                });

            }

            // "0" means not yet rated and shows a prompt that opens RateRentalActivity with the
            // rental's id. "1" to "5" show the matching star image, and any other value shows
            // neither.
            if (item.getRate().equals("0")) {
                TextView rate_press = (TextView)view.findViewById(R.id.rate_press);
                rate_press.setVisibility(View.VISIBLE);
                rate_press.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations( R.anim.enter,  R.anim.exit, R.anim.pop_enter,  R.anim.pop_exit);
                        RateRentalActivity rateAct = new RateRentalActivity();
                        Bundle bundle = new Bundle();
                        // The rating screen receives the rental's id under the key "rentalID".
                        bundle.putString("rentalID", item.getRentalID());
                        rateAct.setArguments(bundle);
                        transaction.replace(R.id.content_fragment, rateAct).addToBackStack(null);
                        transaction.commit();
                    }
                });
            } else if (item.getRate().equals("1")) {
                ImageView rate_stars = (ImageView)view.findViewById(R.id.rate_stars);
                rate_stars.setVisibility(View.VISIBLE);
                rate_stars.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.star_1));
            } else if (item.getRate().equals("2")) {
                ImageView rate_stars = (ImageView)view.findViewById(R.id.rate_stars);
                rate_stars.setVisibility(View.VISIBLE);
                rate_stars.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.star_2));
            } else if (item.getRate().equals("3")) {
                ImageView rate_stars = (ImageView)view.findViewById(R.id.rate_stars);
                rate_stars.setVisibility(View.VISIBLE);
                rate_stars.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.star_3));
            } else if (item.getRate().equals("4")) {
                ImageView rate_stars = (ImageView)view.findViewById(R.id.rate_stars);
                rate_stars.setVisibility(View.VISIBLE);
                rate_stars.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.star_4));
            } else if (item.getRate().equals("5")) {
                ImageView rate_stars = (ImageView)view.findViewById(R.id.rate_stars);
                rate_stars.setVisibility(View.VISIBLE);
                rate_stars.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.star_5));
            }
        } else {
            // Only these four end fields are hidden. The distance, map and rating views keep
            // whatever visibility the layout gives them.
            TextView tv_to_station = (TextView)view.findViewById(R.id.to_station);
            tv_to_station.setVisibility(View.GONE);

            TextView tv_to_date = (TextView)view.findViewById(R.id.to_date);
            tv_to_date.setVisibility(View.GONE);

            TextView tv_duration = (TextView)view.findViewById(R.id.duration);
            tv_duration.setVisibility(View.GONE);

            TextView tv_cost = (TextView)view.findViewById(R.id.cost);
            tv_cost.setVisibility(View.GONE);
        }

        // The start station, start date and bike label are filled for both returned and open
        // rentals.
        TextView tv_from = (TextView)view.findViewById(R.id.from_station);
        tv_from.setText(view.getResources().getString(R.string.code_from)+item.getStartStation());

        TextView tv_start_date = (TextView)view.findViewById(R.id.from_date);
        tv_start_date.setText(view.getResources().getString(R.string.code_date)+item.getStartDate());

        TextView tv_bike_label = (TextView)view.findViewById(R.id.bike_label);
        tv_bike_label.setText(view.getResources().getString(R.string.code_bicycle)+item.getBikeLabel());

        return view;
    }
}
