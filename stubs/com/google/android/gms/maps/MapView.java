// Stand-in for Google Maps' MapView: the real renderer lives in Google Play services, which does
// not exist here. This view holds a RelativeLayout with the map surface (id 1, polylines are drawn
// on it) and a "my location" button (id 2), shows each marker as a small clickable ImageView placed
// from its lat/lng relative to the camera, and on a marker tap shows the info window adapter's
// view on top. No tiles are drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fakes the map view with plain Android views. onCreate releases queued getMapAsync callbacks onto
 * the main looper, GoogleMap calls back into refresh and addMarkerView, and onLayout places each
 * marker and the open info window from the current camera.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final View surface;
    private final ImageView myLocationButton;
    private final Map<Marker, View> markerViews = new LinkedHashMap<>();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean created;
    private boolean destroyed;
    private View infoWindow;
    private Marker infoWindowMarker;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout controls = new RelativeLayout(context);

        surface = new Surface(context);
        surface.setId(1);
        surface.setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xdc));
        surface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoWindow();
            }
        });
        controls.addView(surface, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        myLocationButton = new ImageView(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setVisibility(GONE);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        controls.addView(myLocationButton, buttonParams);

        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The saved state bundle is ignored here, while the real MapView restores its saved map state
     * from it.
     */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : pendingCallbacks) {
            post(callback);
        }
        pendingCallbacks.clear();
    }

    /**
     * Empty here, as are onPause and onLowMemory, while the real MapView forwards these lifecycle
     * calls to its map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    public void onLowMemory() {
    }

    /** Answers on the main thread, after onCreate, with this view's map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            post(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    void showMyLocationButton(boolean show) {
        myLocationButton.setVisibility(show ? VISIBLE : GONE);
    }

    void refresh() {
        surface.invalidate();
        requestLayout();
    }

    void addMarkerView(final Marker marker) {
        ImageView view = new ImageView(getContext());
        if (marker.getIcon() != null) {
            view.setImageResource(marker.getIcon().getResourceId());
        } else {
            // A marker without an icon gets the my-location drawable in this stub, where the real
            // map draws its default pin.
            view.setImageResource(android.R.drawable.ic_menu_mylocation);
        }
        int minSize = Math.round(24 * getResources().getDisplayMetrics().density);
        view.setMinimumWidth(minSize);
        view.setMinimumHeight(minSize);
        view.setContentDescription(marker.getTitle());
        view.setTag(marker);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        markerViews.put(marker, view);
        // Markers go above the map surface but below an open info window.
        int index = infoWindow != null ? indexOfChild(infoWindow) : getChildCount();
        addView(view, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = adapter != null ? adapter.getInfoContents(marker) : null;
            // The fallback shows only the title, whereas the real default info window also shows
            // the snippet.
            if (contents == null && marker.getTitle() != null) {
                TextView title = new TextView(getContext());
                title.setText(marker.getTitle());
                contents = title;
            }
            if (contents == null) {
                return;
            }
            // Contents (not a whole window) get a plain white frame around them.
            detach(contents);
            FrameLayout frame = new FrameLayout(getContext());
            frame.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * getResources().getDisplayMetrics().density);
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(contents, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            window = frame;
        }
        detach(window);
        infoWindow = window;
        infoWindowMarker = marker;
        // The adapter's view is added as a live child that can take touches, while the real map
        // draws an info window as a static image.
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Web Mercator projection of a point to this view's pixels, the camera target at the centre. */
    private PointF toScreen(LatLng point, int width, int height) {
        CameraPosition camera = map.getCameraPosition();
        LatLng target = camera.target != null ? camera.target : new LatLng(0, 0);
        double worldSize = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        return new PointF(
                (float) (width / 2.0 + (worldX(point) - worldX(target)) * worldSize),
                (float) (height / 2.0 + (worldY(point) - worldY(target)) * worldSize));
    }

    private static double worldX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double worldY(LatLng p) {
        double lat = Math.max(-85, Math.min(85, p.latitude));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // A marker's icon stands with its bottom centre on the marker's position.
        for (Map.Entry<Marker, View> entry : markerViews.entrySet()) {
            View view = entry.getValue();
            PointF p = toScreen(entry.getKey().getPosition(), width, height);
            int x = Math.round(p.x) - view.getMeasuredWidth() / 2;
            int y = Math.round(p.y) - view.getMeasuredHeight();
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
        // The info window sits above its marker, kept inside the view.
        if (infoWindow != null && infoWindowMarker != null) {
            View anchor = markerViews.get(infoWindowMarker);
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int x = anchor.getLeft() + anchor.getWidth() / 2 - w / 2;
            int y = anchor.getTop() - h;
            x = Math.max(0, Math.min(x, width - w));
            y = Math.max(0, Math.min(y, height - h));
            infoWindow.layout(x, y, x + w, y + h);
        }
    }

    /** The map surface (id 1): draws the polylines. */
    private final class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Polyline polyline : map.getPolylines()) {
                Path path = new Path();
                boolean first = true;
                for (LatLng point : polyline.getPoints()) {
                    PointF p = toScreen(point, getWidth(), getHeight());
                    if (first) {
                        path.moveTo(p.x, p.y);
                        first = false;
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                paint.setColor(polyline.getColor());
                paint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path, paint);
            }
        }
    }
}
