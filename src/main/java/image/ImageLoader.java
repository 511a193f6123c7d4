package image;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Entry point the screens use to show images from URLs: {@code ImageLoader.with(context).load(url).into(view)}.
 * It hands out the app's one shared Picasso (api.ImageLoader), which downloads through OkHttp and logs
 * failed loads.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Picasso with(Context context) {
        return api.ImageLoader.getInstance(context);
    }
}
