/*
 * Tests the beacon payment screen opened by the home screen's "Air pay" button. The first test
 * grants location through Robolectric's shadows and enables Bluetooth, starts a search, hands the
 * beacon SDK's manager one beacon, and expects the payment screen for the matching merchant while
 * the beacon screen finishes. The second test calls onRequestPermissionsResult directly. It uses
 * the identity of the last recorded permission request to tell whether the screen asked again.
 */
package kh.ipay.mobile.ui.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.UUID;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;

/** C7: pay a nearby merchant beacon ("Air pay"); beacons come from the Estimote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActBeaconTest {

    @Test
    public void aBeaconFoundBySearchOpensThePaymentForItsMerchant() throws Exception {
        Backend backend = Harness.startBackend();
        Harness.signIn(backend, true);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.drain();
        // Both grants are made before the screen opens; the second test makes neither, so the
        // screen asks for location when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(Harness.clickButton(home, "Air pay"));
        ActBeacon screen = Harness.follow(ActBeacon.class);

        assertTrue(Harness.clickButton(screen, "Search"));
        // Idling lets the search start before the beacon is delivered.
        Harness.idle(0);
        // The beacon arrives only after the search has begun, as it would from a real scan; the
        // extras asserted below are those the backend returns for this beacon.
        BeaconManager.deliverBeacons(Arrays.asList(new Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), 100, 1)));
        Intent payment = Harness.awaitStarted(ActPayment.class);
        assertEquals("Lucky Supermarket", payment.getStringExtra("name"));
        assertEquals("INS-100002", payment.getStringExtra("instrumentRef"));
        assertTrue(payment.getBooleanExtra("fromBeacon", false));
        // The beacon screen finishes once it has handed off to the payment screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDismissedPromptOrADontAskAgainDenialIsNotAskedAgain() throws Exception {
        Backend backend = Harness.startBackend();
        Harness.signIn(backend, true);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.drain();
        assertTrue(Harness.clickButton(home, "Air pay"));
        ActBeacon screen = Harness.follow(ActBeacon.class);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The screen requests with code 1, so each simulated answer below is sent with that code.
        assertEquals(1, asked.requestCode);

        // The user dismisses the prompt: no answer, and no new prompt.
        screen.onRequestPermissionsResult(1, location, new int[0]);
        // An empty grant array is how Android reports a prompt dismissed without an answer.
        // assertSame passes only if no new request object was recorded.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        // Denied with "don't ask again": the system shows no rationale any more, and no new prompt.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        // Once the rationale flag is false, a denial counts as "don't ask again", so the screen
        // must not prompt again.
        screen.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        // An ordinary denial is still asked again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        screen.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        // assertNotSame passes only if a new request was recorded, that is, the screen asked again
        // after an ordinary denial.
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
    }
}
