package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ActHomeTabsTest {

    /**
     * A returning customer signs in and reaches home: their name, the unread badge and the
     * shortcut of the biller they paid last show, and every shortcut opens its screen.
     */
    @Test
    public void homeShowsCustomerAndOpensShortcuts() throws Exception {
        Backend backend = Harness.startBackend();
        State.Notice notice = new State.Notice();
        notice.id = 900;
        notice.title = "Welcome";
        backend.state.customers.get(State.TEST_USER).notices.add(notice);
        ActHomeTabs home = signInToHome(backend);

        Harness.await(() -> "Dara".contentEquals(home.homeFragment.nameText.getText()));
        Harness.await(() -> "1".contentEquals(home.notificationCountText.getText()));
        assertEquals(View.VISIBLE, home.notificationCountText.getVisibility());
        ViewGroup page = (ViewGroup) home.homeFragment.getView();
        Harness.await(() -> !rows(page, "Electricite du Cambodge", new ArrayList<>()).isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> opened = new ArrayList<>();
        for (Button button : buttons((ViewGroup) home.homeFragment.getView(), new ArrayList<>())) {
            button.performClick();
            Harness.idle(300);
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                opened.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction());
            }
        }
        for (String screen : new String[]{".ui.bank.m_banking.ActMBanking", ".ui.merchant.ActPayment", ".ui.gift.ActGift",
                ".ui.merchant.ActReloads", ".ui.bill_split.ActFenroTec", ".ui.beacon.ActBeacon", ".ui.chirp.ActChirpMain",
                ".ui.profile.ActKHQR", ".ui.share.ActShare", ".ui.merchant.ActNearbyMerchant", ".ui.merchant.ActUtilityMerchant",
                ".ui.qrscanner.FullScannerFragmentActivity", ".ui.fixed_deposit.ActFixedDepositPopUp"}) {
            assertTrue(screen + " not opened: " + opened, opened.contains(screen));
        }
        // "Digital savings account" asks first; Yes opens the account screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("kh.ipay.mobile.ui.profile.ActDigitalBankAccount", Harness.nextStarted().getComponent().getClassName());

        // The More tab's services not offered yet say so.
        home.viewPager.setCurrentItem(4);
        Harness.idle(100);
        for (View row : rows((ViewGroup) home.getWindow().getDecorView(), home.getString(R.string.insurance), new ArrayList<>())) {
            row.performClick();
        }
        ActErrorPage message = Harness.follow(ActErrorPage.class);
        assertEquals(home.getString(R.string.coming_soon), ((TextView) message.findViewById(R.id.tvError)).getText().toString());
        backend.stop();
    }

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

    /**
     * Signs the test customer in on ActLogin, as a returning user whose PIN is set on this
     * phone, and opens the home screen the app starts. The stand-in is held while the screen
     * comes up, as a phone's first frame comes before the network's answers.
     */
    static ActHomeTabs signInToHome(Backend backend) {
        AppSettings settings = IPayApplication.getInstance().getSettings();
        settings.setLoginName(State.TEST_USER);
        settings.setPin("1234");
        settings.markPinCreated();
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(State.TEST_USER);
        ((EditText) login.findViewById(R.id.password)).setText(State.TEST_PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        Intent[] home = new Intent[1];
        Harness.await(() -> {
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ActHomeTabs.class.getName())) {
                    home[0] = next;
                }
            }
            return home[0] != null;
        });
        synchronized (backend.state) {
            return Robolectric.buildActivity(ActHomeTabs.class, home[0]).setup().get();
        }
    }
}
