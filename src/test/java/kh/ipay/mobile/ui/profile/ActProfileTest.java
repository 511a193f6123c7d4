/*
 * Walks the profile flow: sign in to home, open settings, pass a PIN check, edit the profile, pick
 * a new picture through the crop screen, report a location and submit. Intents are replayed by
 * hand: each screen started for a result is built from its intent, and its result is forwarded
 * back to the caller. After the update the test checks the backend's stored customer and its
 * request log. A separate test covers the crop screen being recreated while its picker is open.
 */
package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.cropper.CropImageActivity;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.settings.ActPin;
import kh.ipay.mobile.ui.settings.ActSettings;
import kh.ipay.mobile.ui.settings.ActSettingsTest;

/** A13: from settings, the customer opens the profile, adds a passport number and a new picture, and the stand-in keeps them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActProfileTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        Harness.allowPhotos();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void profileChangesAndNewPictureAreKept() throws Exception {
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        // Dara's identity photos were approved at registration.
        dara.nicImagePath = backend.getBaseUrl() + "files/customernic/dara-nic.jpg";
        dara.kycImagePath = backend.getBaseUrl() + "files/customerkyc/dara-kyc.jpg";
        dara.nicImageStatus = "A";
        dara.kycImageStatus = "A";
        ActSettings settings = ActSettingsTest.openSettings(Harness.signInToHome(backend));
        Harness.clickButton(settings, "My profile");
        // The profile sits behind a PIN check: settings starts ActPin for a result, the test types
        // the PIN once, and the PIN screen's own result code is forwarded back.
        Intent confirm = Harness.startedForResult(settings, ActPin.class);
        ActPin pin = Robolectric.buildActivity(ActPin.class, confirm).setup().get();
        Harness.typePin(pin, "1234");
        shadowOf(settings).receiveResult(confirm, shadowOf(pin).getResultCode(), null);

        ActProfile profile = Harness.follow(ActProfile.class);
        EditText nic = profile.findViewById(R.id.etNic);
        // The NIC arrives from the backend after the screen opens, so the test waits for it; the
        // field must then be locked against editing.
        Harness.await(() -> "010203040".contentEquals(nic.getText()));
        assertFalse(nic.isEnabled());
        assertEquals("Dara", ((EditText) profile.findViewById(R.id.etFirstName)).getText().toString());
        ((EditText) profile.findViewById(R.id.etPassport)).setText("N01234567");
        // Clicking flips the SMS notification switch, and the update is expected to store false.
        profile.findViewById(R.id.tbNotifyViaSms).performClick();
        choosePicture(profile);

        // The phone knows where it is.
        LocationManager location = (LocationManager) profile.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The latitude of this fix, 11.5564, is later expected as the stored text "11.5564".
        here.setLatitude(11.5564);
        here.setLongitude(104.9282);
        shadowOf(location).simulateLocation(here);

        Harness.clickButton(profile, "Update");
        assertEquals(profile.getString(R.string.profile_update_success),
                Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // The customer's fields are read while holding the state object's monitor, so these checks
        // cannot interleave with code that locks the same object.
        synchronized (backend.state) {
            assertEquals("N01234567", dara.passport);
            assertFalse(dara.notifyViaSms);
            assertEquals("11.5564", dara.latitude);
            // The picture must be stored under customerprofilepic with a name starting with the
            // customer id and an underscore.
            assertTrue(dara.profilePic, dara.profilePic.contains("/files/customerprofilepic/" + dara.customerId + "_"));
        }
        assertTrue(backend.getLog().stream().anyMatch(call -> call.startsWith("PUT /files/customerprofilepic/")));
        // A successful update closes the profile screen.
        assertTrue(profile.isFinishing());

        // A later fix does not start the update again.
        Location later = new Location(here);
        // The new fix is 60_000_000_000 ns, or 60 s, after the first one; after another second of
        // idling, the log must still show exactly one picture upload.
        later.setElapsedRealtimeNanos(here.getElapsedRealtimeNanos() + 60_000_000_000L);
        shadowOf(location).simulateLocation(later);
        Harness.idle(1000);
        assertEquals(1, backend.getLog().stream().filter(call -> call.startsWith("PUT /files/customerprofilepic/")).count());
    }

    @Test
    public void aCropScreenRecreatedWhileThePickerIsOpenOpensNoSecondPicker() {
        // Built without an intent, the crop screen starts its picker during setup. After recreate
        // the new instance must start none, because the first picker is still open.
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class).setup();
        assertNotNull(shadowOf(crop.get()).getNextStartedActivityForResult());
        crop.recreate();
        assertNull(shadowOf(crop.get()).getNextStartedActivityForResult());
    }

    /** Taps the picture, picks a photo from the gallery in the crop screen and crops it. */
    private static void choosePicture(ActProfile profile) throws Exception {
        profile.findViewById(R.id.ivProfile).performClick();
        // Tapping the picture starts the crop screen for a result, and that request is replayed
        // into a real CropImageActivity.
        Intent cropRequest = Harness.startedForResult(profile, CropImageActivity.class);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        // The crop screen's first request for a result is the gallery pick, which is answered
        // below with a file URI.
        Intent gallery = shadowOf(crop).getNextStartedActivityForResult().intent;
        // The photo the gallery returns is a plain 640 x 480 blue image, saved as a JPEG at
        // quality 90 in the cache directory.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(profile.getCacheDir(), "gallery-photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(crop).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Clicking menu item 1 ends the crop; its result code and intent are then delivered to the
        // profile as the answer to cropRequest.
        shadowOf(crop).clickMenuItem(1);
        shadowOf(profile).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }
}
