package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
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
import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ccp.hbb20.CountryCodePicker;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.ui.profile.ActRegisterSmsVerification;
import kh.ipay.mobile.ui.profile.Registration.ActReagisterStepTwo;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterStepFour;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterStepOne;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterStepThree;
import kh.ipay.mobile.ui.settings.ActPin;

/** A4: a new customer registers from the start screen, verifies the texted code and signs in. */
@RunWith(RobolectricTestRunner.class)
public class ActIntroduceCodeTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // FileProvider caches its roots statically, but each test has its own storage directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The user grants the camera, storage and location access the screens ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void registeredCustomerVerifiesTheCodeAndSignsIn() throws Exception {
        ActMainScreen main = Robolectric.buildActivity(ActMainScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), ActMainScreen.class).putExtra("try_me", "show")).setup().get();
        main.findViewById(R.id.btnRegister).performClick();

        ActIntroduceCode intro = Harness.follow(ActIntroduceCode.class);
        intro.findViewById(R.id.btnShowHide).performClick();
        EditText code = intro.findViewById(R.id.etCode);
        code.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        code.setText(String.valueOf(backend.state.customers.get(State.TEST_USER).customerId));
        intro.findViewById(R.id.cBoxTandC).performClick();
        intro.findViewById(R.id.cBoxPrivacy).performClick();
        intro.findViewById(R.id.btnStart).performClick();

        ActRegisterStepOne one = Harness.follow(ActRegisterStepOne.class);
        assertEquals(code.getText().toString(), one.getIntent().getStringExtra("code"));
        CountryCodePicker country = one.findViewById(R.id.ccp);
        Harness.await(() -> "KH".equals(country.getSelectedCountryNameCode()));
        one.findViewById(R.id.cbTerms).performClick();
        ((EditText) one.findViewById(R.id.etFirstName)).setText("Bopha");
        ((EditText) one.findViewById(R.id.etLastName)).setText("Keo");
        ((EditText) one.findViewById(R.id.etMobileNo)).setText("70123456");
        ((EditText) one.findViewById(R.id.etEmail)).setText("bopha@example.com");
        one.findViewById(R.id.btnGuest).performClick();

        ActReagisterStepTwo two = Harness.follow(ActReagisterStepTwo.class);
        ((EditText) two.findViewById(R.id.etNic)).setText("030405060");
        two.findViewById(R.id.btnGuest).performClick();

        ActRegisterStepThree three = Harness.follow(ActRegisterStepThree.class);
        takePhoto(three, R.id.ivKYC);
        takePhoto(three, R.id.ivNIC_PP);
        three.findViewById(R.id.btnGuest).performClick();

        ActRegisterStepFour four = Harness.follow(ActRegisterStepFour.class);
        ((EditText) four.findViewById(R.id.etUsername)).setText("bopha.keo");
        ((EditText) four.findViewById(R.id.etPassword)).setText("Bopha@2024");
        ((EditText) four.findViewById(R.id.etConfirmPassword)).setText("Bopha@2024");
        four.findViewById(R.id.btnGuest).performClick();
        Intent registered = awaitStarted(ActErrorPage.class.getName());
        assertEquals(four.getString(R.string.register_success), registered.getStringExtra("message"));
        State.Customer bopha = backend.state.customers.get("bopha.keo");
        assertEquals("P", bopha.status);
        assertEquals("85570123456", bopha.phone);

        shadowOf(four).receiveResult(registered, Activity.RESULT_OK, new Intent());
        ActRegisterSmsVerification verify = Harness.follow(ActRegisterSmsVerification.class);
        String sms = backend.state.lastMessageTo(bopha.phone);
        int[] boxes = {R.id.pin1Text, R.id.pin2Text, R.id.pin3Text, R.id.pin4Text};
        for (int i = 0; i < 4; i++) {
            ((EditText) verify.findViewById(boxes[i])).setText(sms.substring(i, i + 1));
        }
        verify.findViewById(R.id.btnVerify).performClick();
        assertEquals(verify.getString(R.string.register_complete), awaitStarted(ActErrorPage.class.getName()).getStringExtra("message"));
        assertEquals("A", bopha.status);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ActLogin login = Harness.follow(ActLogin.class);
        ((EditText) login.findViewById(R.id.username)).setText("bopha.keo");
        ((EditText) login.findViewById(R.id.password)).setText("Bopha@2024");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(100, awaitStarted(ActPin.class.getName()).getIntExtra("security_type", 0));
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
