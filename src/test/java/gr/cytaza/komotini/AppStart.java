/*
 * Starts the app as AppHarness does, waits until the map view has built its content, then walks
 * the window's view tree and prints each visible text or content description. It then renders the
 * whole window into a PNG under target. Native graphics mode is set so that drawing into the
 * Bitmap produces real pixels.
 */
package gr.cytaza.komotini;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app started here as a user starts it, against the backend
 * replacement; prints what the screen shows and saves a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        startApp();
        MapView map = view(R.id.mapView);
        // More than one child in the MapView is the sign used here that the map has built its
        // content.
        waitFor(() -> map.getChildCount() > 1);
        // Four seconds of looper time let timed work such as animations settle before the capture.
        later(4);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getTitle() + ":");
        print(screen);
        // The size comes from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    /**
     * An invisible or gone view is skipped together with its whole subtree. A TextView with text
     * prints that text; any other view prints its content description in brackets. Children are
     * visited depth first, in order.
     */
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
