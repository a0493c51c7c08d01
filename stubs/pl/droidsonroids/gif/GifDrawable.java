// Stand-in for android-gif-drawable's GifDrawable: the real decoder is a native Android library
// that cannot load on a JVM. This one shows only the first frame, decoded with BitmapFactory.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, firstFrame(res, id));
    }

    private static Bitmap firstFrame(Resources res, int id) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(res, id);
        } catch (Resources.NotFoundException e) {
            // Missing ids throw IOException here; the library throws NotFoundException.
            throw new IOException("GIF resource not found: " + id, e);
        }
        if (bitmap == null) {
            throw new IOException("GIF resource could not be decoded: " + id);
        }
        return bitmap;
    }
}
