package f9;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns a part of the screen into a picture that other apps can receive, e.g. a QR code to share.
 */
public final class ImageShare {

    private ImageShare() {
    }

    /** Draws the view, as laid out now, on a white background. */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the bitmap as a PNG in the app's pictures folder and returns a content Uri for it
     * from the app's FileProvider, which can be put in a share intent.
     *
     * @param name file name without extension, or null for a name made from the current time
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String name) throws IOException {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            throw new IOException("No storage for shared pictures");
        }
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File file = new File(folder, (name != null ? name : "share_" + System.currentTimeMillis()) + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
