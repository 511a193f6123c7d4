/*
 * Signs a customer in to the home screen and checks the greeting, the unread badge and the
 * last-paid biller shortcut. It then clicks every button on the home page and collects each intent
 * it starts. The test requires each screen in a fixed list to be among them, then answers the
 * savings-account dialog and checks that a More-tab service reports "coming soon". rows and
 * buttons are depth-first searches over the view tree that feed those steps.
 */
package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class ActHomeTabsTest {

    /**
     * A returning customer signs in and reaches home: their name, the unread badge and the
     * shortcut of the biller they paid last show, and every shortcut opens its screen.
     */
    @Test
    public void homeShowsCustomerAndOpensShortcuts() throws Exception {
        Backend backend = Harness.startBackend();
        // One seeded notice makes the unread badge read "1".
        State.Notice notice = new State.Notice();
        notice.id = 900;
        notice.title = "Welcome";
        backend.state.customers.get(State.TEST_USER).notices.add(notice);
        ActHomeTabs home = Harness.signInToHome(backend);

        // The name arrives from the server after home opens, so the test waits for it.
        Harness.await(() -> "Dara".contentEquals(home.homeFragment.nameText.getText()));
        Harness.await(() -> "1".contentEquals(home.notificationCountText.getText()));
        assertEquals(View.VISIBLE, home.notificationCountText.getVisibility());
        ViewGroup page = (ViewGroup) home.homeFragment.getView();
        // The test waits for the last-paid biller's shortcut to appear, so the button sweep below
        // includes it.
        Harness.await(() -> !rows(page, "Electricite du Cambodge", new ArrayList<>()).isEmpty());

        // Camera access is granted so the scanner shortcut can open its screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> opened = new ArrayList<>();
        // The buttons are collected once from the home page, and each is clicked in tree order.
        for (Button button : buttons((ViewGroup) home.homeFragment.getView(), new ArrayList<>())) {
            button.performClick();
            Harness.idle(300);
            // All intents started after a click are drained. getShortClassName returns a name
            // relative to the package, such as ".ui.merchant.ActPayment"; an intent with no
            // component is recorded by its action.
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                opened.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction());
            }
        }
        for (String screen : new String[]{".ui.bank.m_banking.ActMBanking", ".ui.merchant.ActPayment", ".ui.gift.ActGift",
                ".ui.merchant.ActReloads", ".ui.bill_split.ActFenroTec", ".ui.beacon.ActBeacon", ".ui.chirp.ActChirpMain",
                ".ui.profile.ActKHQR", ".ui.share.ActShare", ".ui.merchant.ActNearbyMerchant", ".ui.merchant.ActUtilityMerchant",
                ".ui.qrscanner.FullScannerFragmentActivity", ".ui.fixed_deposit.ActFixedDepositPopUp"}) {
            // The message lists everything that was opened, to show which screen is missing.
            assertTrue(screen + " not opened: " + opened, opened.contains(screen));
        }
        // "Digital savings account" asks first; Yes opens the account screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The latest dialog is taken to be the savings-account question; its OK starts the account
        // screen.
        assertEquals("kh.ipay.mobile.ui.profile.ActDigitalBankAccount", Harness.nextStarted().getComponent().getClassName());

        // The More tab's services not offered yet say so.
        home.viewPager.setCurrentItem(4);
        Harness.idle(100);
        // Each row showing the insurance text is clicked; rows collects TextViews whose text
        // matches exactly.
        for (View row : rows((ViewGroup) home.getWindow().getDecorView(), home.getString(R.string.insurance), new ArrayList<>())) {
            row.performClick();
        }
        ActErrorPage message = Harness.follow(ActErrorPage.class);
        assertEquals(home.getString(R.string.coming_soon), ((TextView) message.findViewById(R.id.tvError)).getText().toString());
        backend.stop();
    }

    /**
     * Adds every TextView whose whole text equals text, walking children depth-first; a matched
     * view is not searched further. It returns the list it was given, which lets the call site
     * test it inline.
     */
    private static List<View> rows(ViewGroup group, String text, List<View> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                found.add(child);
            } else if (child instanceof ViewGroup) {
                rows((ViewGroup) child, text, found);
            }
        }
        return found;
    }

    /**
     * Adds each Button found depth-first under group and returns the same list; a button's own
     * children are never walked.
     */
    private static List<Button> buttons(ViewGroup group, List<Button> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                found.add((Button) child);
            } else if (child instanceof ViewGroup) {
                buttons((ViewGroup) child, found);
            }
        }
        return found;
    }
}
