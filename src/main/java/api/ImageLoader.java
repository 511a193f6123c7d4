package api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import http.HttpClient;

import image.ClientDownloader;

/**
 * Holds one shared image.ImageLoader that downloads through HttpClient and logs each load failure.
 */
public class ImageLoader {

    private static image.ImageLoader instance = null;

    /**
     * The constructor is called only for its side effect of setting the static instance.
     */
    private ImageLoader(Context context) {
        HttpClient okHttpClient = new HttpClient();

        ClientDownloader downloader = new ClientDownloader(okHttpClient);
        instance = new image.ImageLoader.Builder(context).downloader(downloader)
                .listener(new image.ImageLoader.Listener() {
                    @Override
                    public void onImageLoadFailed(image.ImageLoader picasso, Uri uri, Exception exception) {
                        Log.e("PICASSO", String.valueOf(exception.getMessage()));
                    }
                }).build();
    }

    public static image.ImageLoader getInstance(Context context) {
        // Creation is lazy and unsynchronized. The first caller's context builds the loader.
        if (instance == null) {
            new ImageLoader(context);
        }

        return instance;
    }
}
