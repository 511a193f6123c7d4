/*
 * Tests where the splash screen routes on startup, each against a fresh backend: the user guide on
 * a first run, the PIN lock screen for a signed-in user with a PIN, and the main screen for a
 * returning user. Other tests pin the exact request order of a first run and check that clearing
 * the integrity token's timestamp yields a new token on the next start. One more covers the update
 * prompt for a newer server version, with no Cancel until an effective date in the future is set.
 * State written to AppSettings before buildActivity is what the splash reads.
 */
package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.userguid.ActUserGuide;
import kh.ipay.mobile.ui.settings.ActPin;
import kh.ipay.mobile.util.AppSettings;

/** The startup chain's routing: user guide on a first run, lock screen, or main screen. */
@RunWith(RobolectricTestRunner.class)
public class ActSplashScreenTest {

    private Backend backend;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        settings = ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void firstRunOpensUserGuide() {
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        Harness.follow(ActUserGuide.class);
        // The log must list exactly these four calls in this order, so any extra or reordered
        // request fails the comparison.
        assertEquals("[PUT /oauth/token, POST /integrity/nonce, POST /integrity/verify, GET /app/version]",
                backend.getLog().toString());
    }

    @Test
    public void aFreshIntegrityTokenIsMadeForTheNonceJustIssued() {
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        Harness.follow(ActUserGuide.class);
        String first = settings.getIntegrityToken();
        // Only the stored token time is removed and the token itself is kept, and the second start
        // must still end with a different token.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.PREFS_NAME, 0).edit()
                .remove("integrity_token_time").commit();
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        Harness.follow(ActUserGuide.class);
        assertNotEquals(first, settings.getIntegrityToken());
    }

    @Test
    public void signedInUserWithPinMeetsLockScreen() {
        settings.setLoginName("dara");
        settings.setLoggedIn(true);
        // Both setPin and markPinCreated are called before startup, and the splash is then
        // expected to start ActPin rather than the guide.
        settings.setPin("2580");
        settings.markPinCreated();
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        Intent lock = Harness.awaitStarted(ActPin.class);
        assertEquals(905, lock.getIntExtra("security_type", 0));
    }

    @Test
    public void newerVersionIsForcedFromItsEffectiveDateAndOptionalBefore() {
        // The backend now reports version 55, which this test treats as newer than the installed
        // app, and the first prompt must offer no Cancel button.
        backend.state.appVersion.put("applicationVersion", "55");
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        Harness.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.update_app_title), ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Bug fixes", ((TextView) prompt.findViewById(R.id.tvmessage)).getText().toString());
        assertEquals(View.GONE, prompt.findViewById(R.id.btnCancel).getVisibility());

        // A far-future effective date makes the same update optional: a new dialog appears, and
        // Cancel lets startup go on to the user guide.
        backend.state.appVersion.put("effectiveDate", "2099-01-01T00:00:00+0000");
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        // Comparing against the first dialog makes the wait end only once the second start has
        // shown its own prompt.
        Harness.await(() -> ShadowDialog.getLatestDialog() != prompt);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        Harness.follow(ActUserGuide.class);
    }

    @Test
    public void returningUserMeetsMainScreen() {
        // With the try-me state set to try_me_not, the splash must open the main screen with its
        // guest layout hidden.
        settings.setTryMeState("try_me_not");
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        ActMainScreen main = Harness.follow(ActMainScreen.class);
        assertEquals(View.GONE, main.guestLayout.getVisibility());
    }
}
