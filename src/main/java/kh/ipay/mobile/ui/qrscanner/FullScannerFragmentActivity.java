/*
 * Runs the camera preview with a QR decode loop over it, decoding on a thread of its own. Camera
 * work stays on the main thread. The camera opens once the surface exists and onResume has built
 * the decode thread, whichever of the two happens second. It closes in onPause or when the surface
 * goes. A one-shot callback asks for one preview frame at a time and hands it to the decode
 * thread. The result comes back to the main thread, which either passes the text to onCodeRead or
 * asks for the next frame; resultHandled ends the loop after the first code and is cleared in
 * onResume.
 */
package kh.ipay.mobile.ui.qrscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import api.PaymentInfoFetcher;
import app.qr.QrCodeReader;
import dialog.DialogType;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

/**
 * Full-screen QR scanner for paying a merchant or a person. It shows the back camera and decodes
 * preview frames until a QR code is read; the code's text is then looked up with
 * PaymentInfoFetcher, which opens the payment screen and closes this one. If the lookup fails,
 * its alert is shown, and scanning starts again when this screen comes back to the front. The
 * camera permission is asked for before this screen is opened (ActHomeTabs.loadQrScanner).
 */
public class FullScannerFragmentActivity extends ActCommon implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QrScanner";

    /**
     * Shared by every decode on the decode thread; decode resets it after each frame.
     */
    private final QrCodeReader reader = new QrCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceView preview;
    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private boolean surfaceReady;
    private boolean resultHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only QR codes are searched for, and TRY_HARDER spends more time on each frame to find
        // them more often.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        FrameLayout layout = new FrameLayout(this);
        preview = new SurfaceView(this);
        layout.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the preview so that the viewfinder is drawn on top of it.
        layout.addView(new ViewfinderView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        // The camera cannot show its preview until this holder's surface exists, which
        // surfaceCreated reports.
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new decode thread is made on each resume, because onPause quits the previous one.
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Lets scanning start again after a lookup whose alert left this screen open.
        resultHandled = false;
        // If the surface outlived the pause, surfaceCreated does not run again, so the camera is
        // started here.
        if (surfaceReady) {
            startCamera(preview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        stopCamera();
        if (decodeThread != null) {
            // quitSafely lets a decode already queued finish, and its posted result cannot ask for
            // another frame because stopCamera has just cleared camera.
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // camera == null avoids opening the camera twice, and a non-null decodeHandler means
        // onResume has run; otherwise onResume opens the camera later.
        if (camera == null && decodeHandler != null) {
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview cannot outlive its surface, so the camera is released with it.
        stopCamera();
    }

    private void startCamera(SurfaceHolder holder) {
        try {
            // Camera.open() without an id returns the first back-facing camera, or null if the
            // device has none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back camera");
            }
            camera.setDisplayOrientation(displayOrientation());
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only where the camera lists it among its supported modes.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // A one-shot callback delivers a single frame; the next is asked for only after that
            // frame's decode finds nothing, so at most one frame waits for the decode thread.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera failed", e);
            // Releases anything half opened before the error is shown.
            stopCamera();
            showError(getString(R.string.error), String.valueOf(e.getMessage()), DialogType.ERROR, getString(R.string.close));
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Degrees the back camera's picture must turn to look upright on this screen. */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Reads the sensor's mounting angle from camera 0.
        Camera.getCameraInfo(0, info);
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        // For a sensor mounted at 90 degrees this gives 90 at rotation 0, 0 at rotation 90 and (90
        // - 270 + 360) % 360 = 180 at rotation 270.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera frameCamera) {
        // Frames that arrive after stopCamera, after onPause or after a code was read are dropped.
        if (data == null || camera == null || decodeHandler == null || resultHandled) {
            return;
        }
        // Read here on the main thread, where the camera is used, and passed to the decode thread
        // as plain ints.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                // Back on the main thread, so camera and resultHandled are only touched there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) {
                            onCodeRead(text);
                        } else if (camera != null && !resultHandled) {
                            camera.setOneShotPreviewCallback(FullScannerFragmentActivity.this);
                        }
                    }
                });
            }
        });
    }

    /** The text of a QR code in an NV21 preview frame, or null if none was found. */
    private String decode(byte[] data, int width, int height) {
        try {
            // Only the luminance plane at the start of the NV21 buffer is used, uncropped and
            // unmirrored, so a code anywhere in the frame is read, not just one inside the
            // viewfinder square.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            // Clears the reader's state so that one frame's attempt does not carry into the next.
            reader.reset();
        }
    }

    private void onCodeRead(String text) {
        if (resultHandled) {
            return;
        }
        // Set before the lookup so that a second code decoded meanwhile is ignored; it stays set
        // until the next onResume.
        resultHandled = true;
        // Only the length is logged, not the scanned text.
        Log.d(TAG, "scanned " + text.length() + " characters");
        new PaymentInfoFetcher(this).fetchPaymentInfo(text, false, false, false);
    }

    /** Dims the screen around a square in the middle, where the code should be held. */
    private static class ViewfinderView extends View {
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF frame = new RectF();

        ViewfinderView(Context context) {
            super(context);
            dimPaint.setColor(Color.argb(0x88, 0, 0, 0));
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.WHITE);
            framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The square's side is 65% of the shorter dimension: on 1080 x 1920 it is 702 px,
            // spanning 189 to 891 across and 609 to 1311 down.
            float side = Math.min(getWidth(), getHeight()) * 0.65f;
            frame.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
            // Four rectangles cover the area outside the square without overlapping: full-width
            // bands above and below it, and side pieces only between them, so the dimming stays
            // even.
            canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
            // The stroke is centred on the square's edge.
            canvas.drawRect(frame, framePaint);
        }
    }
}
