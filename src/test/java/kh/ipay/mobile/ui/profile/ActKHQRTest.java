/*
 * Drives the KHQR screen end to end against the backend: it signs in, opens "My QR" from the home
 * tabs, reads the QR bitmap back with ZXing, then shares it. The decode helper runs twice, first
 * on the drawable shown on screen and then on the PNG file behind the shared URI. Comparing the
 * two results proves that the shared picture carries the same payload. Native graphics mode is
 * needed so that bitmaps hold real pixels the decoder can read.
 */
package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** C5: show my QR (KHQR) to receive money, and share it as a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActKHQRTest {

    @Test
    public void myQrShowsTheCodeOfMyDefaultAccountAndSharesIt() throws Exception {
        Backend backend = Harness.startBackend();
        Harness.signIn(backend, true);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.drain();
        assertTrue(Harness.clickButton(home, "My QR"));
        ActKHQR screen = Harness.follow(ActKHQR.class);

        ImageView qr = screen.findViewById(R.id.ivQr);
        // The QR is drawn asynchronously, so the test waits until the image view holds a bitmap
        // and the KHQR layout is visible; reading the drawable earlier would make the
        // BitmapDrawable cast below throw.
        Harness.await(() -> qr.getDrawable() instanceof BitmapDrawable && screen.findViewById(R.id.lytKHQR).getVisibility() == View.VISIBLE);
        // The first account of the signed-in test user is the one whose upid the code must
        // contain.
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        String payload = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // Passing the payload as the assertion message makes a failure print what was actually
        // encoded.
        assertTrue(payload, payload.startsWith("000201") && payload.contains(wallet.upid) && payload.contains("Dara Sok"));
        Harness.await(() -> "Dara Sok".equals(((TextView) screen.findViewById(R.id.tvUserName)).getText().toString()));
        assertEquals("USD", ((TextView) screen.findViewById(R.id.tvCurrency)).getText().toString());

        // The media permissions are granted before the tap, so the share path runs with storage
        // access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.drain();
        screen.findViewById(R.id.lytShareQR).performClick();
        // Advancing the main looper by 500 ms lets delayed share work finish before the started
        // chooser is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent chooser = Harness.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("kh.ipay.mobile.provider", picture.getAuthority());
        // This read assumes the URI's last path segment is the file name inside the app's external
        // Pictures folder; if the screen saves the picture elsewhere or under another name, the
        // read fails.
        File shared = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), picture.getLastPathSegment());
        byte[] png = Files.readAllBytes(shared.toPath());
        assertEquals(payload, decode(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }

    /**
     * Copies the ARGB pixels row by row (stride equals width), turns them into luminance,
     * binarizes with HybridBinarizer and decodes one QR code. ZXing throws when no code is found,
     * so a failed read fails the test instead of returning null.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
