/*
 * Opens the QR scanner from the home screen's "Scan QR" and feeds it synthetic camera frames. The
 * frame helper builds an NV21 image with a ZXing bit matrix drawn in its centre. The shadow camera
 * delivers each frame through the scanner's preview callback. One test checks that a blank frame
 * triggers no lookup and that a merchant counter code opens the payment screen; the other checks
 * that an unknown code shows the server's message and leaves the scanner open.
 */
package kh.ipay.mobile.ui.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import backend.Backend;
import backend.QrRoutes;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;

/** C4: pay by scanning a QR code, from the home screen's "Scan QR". */
@RunWith(RobolectricTestRunner.class)
public class FullScannerFragmentActivityTest {

    /**
     * These are the sizes of the synthetic frames, and any code passed to frame must fit inside
     * them.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Test
    public void scanningAMerchantCounterQrOpensThePaymentForThatMerchant() throws Exception {
        Backend backend = Harness.startBackend();
        FullScannerFragmentActivity scanner = openScanner(backend);
        // The scanner's camera is read through the field name "camera", so renaming that field
        // breaks these tests.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");

        // A frame with no code in it: nothing is looked up, and the scanner asks for the next frame.
        shadowOf(camera).invokePreviewCallback(frame(null));
        // 300 ms of idling gives the scanner time to handle the frame; a blank frame must cause no
        // payment-info call.
        Harness.idle(300);
        assertTrue(backend.getLog().stream().noneMatch(call -> call.contains("payment-info")));

        // The payment screen must receive this merchant's name, reference, payee type and upid,
        // and the scanner must finish.
        shadowOf(camera).invokePreviewCallback(frame(QrRoutes.counterQrCode("INS-100001")));
        Intent payment = Harness.awaitStarted(ActPayment.class);
        assertEquals("Brown Coffee", payment.getStringExtra("name"));
        assertEquals("INS-100001", payment.getStringExtra("instrumentRef"));
        assertEquals("Instrument_merchant", payment.getStringExtra("payee_type"));
        assertEquals("MUP200001", payment.getStringExtra("upid"));
        assertTrue(scanner.isFinishing());
        // Building ActPayment from the same intent checks that the merchant name reaches its
        // screen.
        ActPayment screen = Robolectric.buildActivity(ActPayment.class, payment).setup().get();
        assertEquals("Brown Coffee", ((TextView) screen.findViewById(R.id.tvMerchantName)).getText().toString());
    }

    @Test
    public void aCodeTheServerDoesNotKnowShowsItsMessage() throws Exception {
        Backend backend = Harness.startBackend();
        FullScannerFragmentActivity scanner = openScanner(backend);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");

        // This QR decodes, but the server has no payment details for it; its message is shown and
        // the scanner stays open.
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode("https://example.com/not-a-payment", BarcodeFormat.QR_CODE, 300, 300)));
        Intent error = Harness.awaitStarted(ActErrorPage.class);
        assertEquals("No payment details were found for this code.", error.getStringExtra("message"));
        assertFalse(scanner.isFinishing());
    }

    /** Home → "Scan QR" with the camera allowed; the host then creates the preview surface. */
    private static FullScannerFragmentActivity openScanner(Backend backend) {
        Harness.signIn(backend, true);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        // Camera permission plus one back-facing camera at id 0 with orientation 90 give the
        // scanner a camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        assertTrue(Harness.clickButton(home, "Scan QR"));
        FullScannerFragmentActivity scanner = Harness.follow(FullScannerFragmentActivity.class);
        // The preview surface is looked up in the window; calling surfaceCreated on each callback
        // registered with its holder plays the system's part in creating the surface.
        SurfaceView preview = (SurfaceView) find(scanner.getWindow().getDecorView(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // What the home screen opened meanwhile is not this job's.
        Harness.drain();
        return scanner;
    }

    /** An NV21 preview frame: white, with the code (if any) in the middle. */
    private static byte[] frame(BitMatrix code) {
        // NV21 stores a full luminance plane followed by interleaved chroma for a quarter of the
        // pixels, so the size is 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luminance 0xFF makes every pixel white, and chroma 0x80 is neutral, so the frame has no
        // colour.
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 0xFF);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 0x80);
        if (code != null) {
            // The code is centred: a 300 x 300 matrix starts at left (640 - 300) / 2 = 170 and top
            // (480 - 300) / 2 = 90.
            int left = (WIDTH - code.getWidth()) / 2;
            int top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Only set modules are written, as luminance 0 (black) at row top + y and
                    // column left + x of the luminance plane.
                    if (code.get(x, y)) {
                        nv21[(top + y) * WIDTH + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /**
     * Searches depth-first in child order and returns the first view, the root included, that is
     * an instance of type, or null if there is none.
     */
    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
