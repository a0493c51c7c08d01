/*
 * Google Maps calls getInfoWindow first, and because it returns null the default frame is kept.
 * getInfoContents then supplies the inside, inflated from custom_info_window with the marker's
 * HTML rendered by Html.fromHtml.
 */
package gr.cytaza.komotini;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows the marker tag's HTML inside the default info window frame.
 */
public class CustomInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public CustomInfoWindowGoogleMap(Context ctx) {
        context = ctx;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null);
        // Each marker shown with this adapter must carry an InfoWindowData as its tag, since the
        // cast and getHTML() rely on it.
        InfoWindowData infoWindowData = (InfoWindowData) marker.getTag();
        ((TextView) view.findViewById(R.id.info_html)).setText(Html.fromHtml(infoWindowData.getHTML()));
        return view;
    }
}
