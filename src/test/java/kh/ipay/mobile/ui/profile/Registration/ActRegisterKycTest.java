package kh.ipay.mobile.ui.profile.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.profile.ActLogin;

/** A5: a customer registered at a branch signs in, photographs selfie and NIC and submits them. */
@RunWith(RobolectricTestRunner.class)
public class ActRegisterKycTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots statically, but each test has its own storage directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The user grants the camera, storage and location access the screens ask for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void submittedPhotosChangeTheKycStatus() throws Exception {
        State.Customer vannak = backend.state.customers.get("vannak");
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("vannak");
        ((EditText) login.findViewById(R.id.password)).setText("Vannak@2024");
        login.findViewById(R.id.email_sign_in_button).performClick();

        ActRegisterKyc kyc = Harness.follow(ActRegisterKyc.class);
        assertEquals("new", kyc.getIntent().getStringExtra("userstatus"));
        Harness.await(() -> kyc.findViewById(R.id.lytMsg).isShown());
        kyc.findViewById(R.id.btnGuest).performClick();
        assertEquals(kyc.getString(R.string.identification_photo_details), awaitStarted(ActErrorPage.class).getStringExtra("message"));

        takePhoto(kyc, R.id.ivKYC);
        takePhoto(kyc, R.id.ivNIC_PP);
        kyc.findViewById(R.id.btnGuest).performClick();
        Intent done = awaitStarted(ActErrorPage.class);
        assertEquals(kyc.getString(R.string.portaral_user_kyc_sucess), done.getStringExtra("message"));
        assertEquals("S", vannak.kycStatus);
        assertTrue(vannak.kycImagePath.contains("/files/customerkyc/"));
        assertTrue(vannak.nicImagePath.contains("/files/customernic/"));
    }

    /** Taps the photo, and the camera writes a picture to the file the screen handed it. */
    private static void takePhoto(Activity screen, int photoView) throws Exception {
        screen.findViewById(photoView).performClick();
        Intent capture = awaitStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        // The file behind the Uri: root "app_files" is the external files directory (res/xml/file_paths.xml).
        List<String> path = output.getPathSegments();
        File file = new File(screen.getExternalFilesDir(null), String.join("/", path.subList(1, path.size())));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private static Intent awaitStarted(Class<? extends Activity> screen) {
        return awaitStarted(screen.getName());
    }

    /** The next started intent for the screen class, or with the action. */
    private static Intent awaitStarted(String screenOrAction) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                if (screenOrAction.equals(next.getAction())
                        || next.getComponent() != null && screenOrAction.equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
