/*
 * Checks identity photo submission for vannak, a customer who lands on the KYC screen straight
 * after signing in. The first test starts with no photos, shows that submitting empty is refused,
 * then takes both photos and submits them. The second starts from an approved selfie and a
 * rejected NIC photo, and retakes only the NIC photo. Both tests check the customer record on the
 * backend afterwards.
 */
package kh.ipay.mobile.ui.profile.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Harness.allowPhotos();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void submittedPhotosChangeTheKycStatus() throws Exception {
        State.Customer vannak = backend.state.customers.get("vannak");
        Harness.submitLogin(Robolectric.buildActivity(ActLogin.class).setup().get(), "vannak", "Vannak@2024");

        ActRegisterKyc kyc = Harness.follow(ActRegisterKyc.class);
        // A customer with no photos yet arrives with userstatus new.
        assertEquals("new", kyc.getIntent().getStringExtra("userstatus"));
        Harness.await(() -> kyc.findViewById(R.id.lytMsg).isShown());
        // Submitting before any photo is taken is refused with the message asking for
        // identification photos.
        kyc.findViewById(R.id.btnGuest).performClick();
        assertEquals(kyc.getString(R.string.identification_photo_details), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));

        // After both photos, selfie and NIC, are submitted, the KYC status becomes S and each path
        // points into its own files folder.
        Harness.takePhoto(kyc, R.id.ivKYC);
        Harness.takePhoto(kyc, R.id.ivNIC_PP);
        kyc.findViewById(R.id.btnGuest).performClick();
        Intent done = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(kyc.getString(R.string.portaral_user_kyc_sucess), done.getStringExtra("message"));
        assertEquals("S", vannak.kycStatus);
        assertTrue(vannak.kycImagePath.contains("/files/customerkyc/"));
        assertTrue(vannak.nicImagePath.contains("/files/customernic/"));
    }

    @Test
    public void aRejectedPhotoIsTakenAgainAndResubmitted() throws Exception {
        // iPay approved Vannak's selfie and rejected the NIC photo (KYC "R").
        State.Customer vannak = backend.state.customers.get("vannak");
        // Only the NIC photo is rejected, so only that photo is retaken below.
        String selfie = backend.getBaseUrl() + "files/customerkyc/vannak-selfie.jpg";
        String rejected = backend.getBaseUrl() + "files/customernic/vannak-nic.jpg";
        vannak.kycStatus = "R";
        vannak.kycImagePath = selfie;
        vannak.kycImageStatus = "A";
        vannak.nicImagePath = rejected;
        vannak.nicImageStatus = "R";
        Harness.submitLogin(Robolectric.buildActivity(ActLogin.class).setup().get(), "vannak", "Vannak@2024");

        ActRegisterKyc kyc = Harness.follow(ActRegisterKyc.class);
        // A rejected customer arrives with userstatus reject.
        assertEquals("reject", kyc.getIntent().getStringExtra("userstatus"));
        Harness.await(() -> kyc.findViewById(R.id.lytMsg).isShown());
        Harness.takePhoto(kyc, R.id.ivNIC_PP);
        kyc.findViewById(R.id.btnGuest).performClick();
        Intent done = Harness.awaitStarted(ActErrorPage.class);
        assertEquals("Your identification details were submitted.", done.getStringExtra("message"));
        // Resubmission sets the KYC status to RS and leaves the approved selfie path unchanged.
        // The new NIC photo gets a fresh path with image status P.
        assertEquals("RS", vannak.kycStatus);
        assertEquals(selfie, vannak.kycImagePath);
        assertEquals("P", vannak.nicImageStatus);
        assertTrue(vannak.nicImagePath.contains("/files/customernic/") && !vannak.nicImagePath.equals(rejected));
    }
}
