/*
 * Holds one rental record as thirteen strings, set once through the constructor and returned
 * unchanged by the getters. No date, duration, cost or polyline parsing happens here, so callers
 * convert the values themselves.
 */
package gr.cytaza.komotini;

/**
 * The fields have package access, so code in the same package can read or change them without
 * going through the getters.
 */
public class Rentals {
    String  biker_id;
    String  start_date;
    String  end_date;
    String  start_station;
    String  end_station;
    String  duration;
    String  distance;
    String cost;

    String  rentalID;
    String bike_label;
    String returned;
    String rate;
    /**
     * Kept as the raw string passed in; nothing here decodes it into points.
     */
    String trip_polyline;

    /**
     * All thirteen parameters are positional Strings, so swapped arguments still compile; each
     * value is stored exactly as given, nulls included.
     */
    public Rentals(  String biker_id,
                     String start_date,
                     String end_date,
                     String start_station,
                     String end_station,
                     String duration,
                     String distance,
                     String cost,
                     String rentalID,
                     String bike_label,
                     String returned,
                     String rate,
                     String trip_polyline
                    ){

        this.biker_id = biker_id;
        this.start_date = start_date;
        this.end_date = end_date;
        this.start_station = start_station;
        this.end_station = end_station;
        this.duration = duration;
        this.distance = distance;
        this.cost =cost;
        this.rentalID = rentalID;
        this.bike_label = bike_label;
        this.returned = returned;
        this.rate = rate;
        this.trip_polyline = trip_polyline;
    }

    // getting ID
    public String getBikerID(){
        return this.biker_id;
    }

    // getting Start Date
    public String getStartDate(){
        return this.start_date;
    }

    // getting End Date
    public String getEndDate(){
        return this.end_date;
    }
    // getting Start Station
    public String getStartStation(){
        return this.start_station;
    }

    // getting End Station
    public String getEndStation(){
        return this.end_station;
    }
    // getting Duration
    public String getDuration(){
        return this.duration;
    }
    // getting Distance
    public String getDistance(){
        return this.distance;
    }

    // getting Cost
    public String getCost(){
        return this.cost;
    }
    // getting rentalID
    public String getRentalID(){
        return this.rentalID;
    }
    // getting bike_label
    public String getBikeLabel(){
        return this.bike_label;
    }
    // getting returned
    public String getReturned(){
        return this.returned;
    }
    // getting rate
    public String getRate(){
        return this.rate;
    }
    // getting Trip Polyline
    public String getTripPolyline(){
        return this.trip_polyline;
    }

}
