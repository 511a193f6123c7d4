/*
 * Builds one process-wide Picasso on first use. Its downloads go through an OkHttpClient via
 * OkHttp3Downloader, and its listener writes each failure's message to the log under the tag
 * PICASSO.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * Holds one shared Picasso that downloads through HttpClient and logs each load failure.
 */
public class ImageLoader {

    private static Picasso instance = null;

    /**
     * The constructor is called only for its side effect of assigning the static instance; the
     * ImageLoader object itself is discarded.
     */
    private ImageLoader(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient();

        OkHttp3Downloader downloader = new OkHttp3Downloader(okHttpClient);
        instance = new Picasso.Builder(context).downloader(downloader)
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        // String.valueOf turns a null message into the text "null", so Log.e is
                        // never given a null message.
                        Log.e("PICASSO", String.valueOf(exception.getMessage()));
                    }
                }).build();
    }

    public static Picasso getInstance(Context context) {
        // Only the first caller's Context builds the Picasso; later calls get the same instance
        // whatever Context they pass.
        if (instance == null) {
            new ImageLoader(context);
        }

        return instance;
    }
}
