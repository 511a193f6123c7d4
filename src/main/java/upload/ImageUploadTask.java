/*
 * Runs the upload on a worker thread and hands the outcome to the main thread: doInBackground gets
 * the bytes from readImage, PUTs them to the built URL and returns that URL, or logs the
 * exception, keeps it in error and returns null. onPostExecute then chooses onSuccess or onError
 * by whether the URL is null, so error is the only state shared between the two threads besides
 * the return value.
 */
package upload;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kh.ipay.mobile.IPayApplication;

/**
 * Uploads one image to the app's object store (the session's MinIO host) as
 * "&lt;host&gt;/&lt;bucket&gt;/&lt;fileName&gt;" and reports the URL it can be loaded from.
 * The bitmap shown on screen is what gets uploaded, as JPEG; when no bitmap is given, the file at
 * the local path ("file:" prefix allowed) is sent instead. The request carries the user's access
 * token, or the no-login token before sign-in, so callers refresh that token first.
 * Run it with execute(); the callback is called on the main thread.
 */
public class ImageUploadTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ImageUploadTask";
    /**
     * Quality on the 0 to 100 scale of Bitmap.compress; it is not used when a file is sent as it
     * is.
     */
    private static final int JPEG_QUALITY = 90;
    /**
     * Used twice, once as the limit for connecting and once for reading the response, each 30
     * seconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private final String bucket;
    private final String localPath;
    private final String fileName;
    private final Bitmap bitmap;
    private final Activity activity;
    private final UploadCallback callback;
    private final IPayApplication app;
    /**
     * Set only in the catch of doInBackground; onPostExecute reads it only when the result is
     * null, after AsyncTask has passed the result to the main thread.
     */
    private Exception error;

    public ImageUploadTask(String bucket, String localPath, String fileName, Bitmap bitmap, Activity activity,
                           UploadCallback callback, IPayApplication app) {
        this.bucket = bucket;
        this.localPath = localPath;
        this.fileName = fileName;
        this.bitmap = bitmap;
        this.activity = activity;
        this.callback = callback;
        this.app = app;
    }

    /**
     * Form without a local path: if the bitmap is also null, readImage throws and the callback
     * gets onError.
     */
    public ImageUploadTask(String bucket, String fileName, Bitmap bitmap, Activity activity,
                           UploadCallback callback, IPayApplication app) {
        this(bucket, null, fileName, bitmap, activity, callback, app);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            byte[] body = readImage();
            // Only the file name is percent-encoded, so "my photo.jpg" in bucket "kyc" becomes
            // "<host>/kyc/my%20photo.jpg"; host and bucket go in as they are.
            String url = app.getSession().getMinioHost() + "/" + bucket + "/" + Uri.encode(fileName);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("PUT");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setDoOutput(true);
                // Sends body.length as the Content-Length and streams without buffering the body
                // again inside the connection; writing a different number of bytes makes the
                // request fail.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "image/jpeg");
                String token = app.getSession().getAccessToken();
                // An empty access token counts as none; if the no-login token is also missing or
                // empty, the request is sent with no Authorization header.
                if (token == null || token.isEmpty()) {
                    token = app.getSettings().getNoLoginToken();
                }
                if (token != null && !token.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    // Closing the stream ends the request body; getResponseCode then waits for the
                    // server's reply.
                    out.close();
                }
                int status = connection.getResponseCode();
                // Any status outside 2xx, redirects included, becomes an IOException, so it takes
                // the same path as a network error.
                if (status < 200 || status >= 300) {
                    throw new IOException("Upload of " + fileName + " failed with HTTP " + status);
                }
                return url;
            } finally {
                // Runs whether the URL was returned or an exception was thrown.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "upload to " + bucket + " failed", e);
            error = e;
            return null;
        }
    }

    private byte[] readImage() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (bitmap != null) {
            // A bitmap takes priority over localPath, and the whole JPEG is built in memory.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, buffer);
            return buffer.toByteArray();
        }
        if (localPath == null) {
            throw new IOException("No image to upload for " + fileName);
        }
        String path = localPath.startsWith("file:") ? Uri.parse(localPath).getPath() : localPath;
        InputStream in = new FileInputStream(new File(path));
        try {
            byte[] chunk = new byte[8192];
            int read;
            // Copies 8 KB at a time until read returns -1 at end of file; a missing file fails
            // earlier, in the FileInputStream constructor, with an IOException.
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
        } finally {
            in.close();
        }
        return buffer.toByteArray();
    }

    @Override
    protected void onPostExecute(String url) {
        // Nothing is delivered when there is no callback or the activity is finishing; the upload
        // itself has already taken place by then.
        if (callback == null || activity.isFinishing()) {
            return;
        }
        if (url != null) {
            callback.onSuccess(url);
        } else {
            callback.onError(error);
        }
    }
}
