/*
 * Holds one station's values as strings, exactly as read from the stations JSON. Getters return
 * them unchanged, except the free-spaces getter, which computes its value.
 */
package gr.cytaza.komotini;

public class Stations {

    // Fields
    String station_id;
    String station_label;
    String available_bikes;
    String available_spaces;
    String lat;
    String lng;

    // Constructor Method
    public Stations(String station_id, String station_label, String available_bikes, String available_spaces, String lat, String lng) {
        this.station_id = station_id;
        this.station_label = station_label;
        this.available_bikes = available_bikes;
        this.available_spaces = available_spaces;
        this.lat = lat;
        this.lng = lng;
    }

    // Getters
    public String getStationID() {
        return this.station_id;
    }

    public String getStationLabel() {
        return this.station_label;
    }

    public String getStationAvailableBikes() {
        return this.available_bikes;
    }

    /**
     * Returns the stored spaces value minus the available bikes, with negative results clamped to
     * "0". For example, spaces "10" and bikes "4" give "6", while bikes "12" give "0". Either
     * string not being an integer throws NumberFormatException.
     */
    public String getStationAvailableSpaces() {
        String available_spaces = String.valueOf(Integer.parseInt(this.available_spaces) - Integer.parseInt(this.available_bikes));
        if ((Integer.parseInt(available_spaces)) < 0) {
            return "0";
        } else {
            return available_spaces;
        }
    }

    public String getStationLat() {
        return this.lat;
    }

    public String getStationLng() {
        return this.lng;
    }
}
