package kh.ipay.mobile.ui.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSuccessPopUp;
import kh.ipay.mobile.ui.merchant.ActPaymentSummary;
import kh.ipay.mobile.ui.settings.ActPin;
import kh.ipay.mobile.ui.share.ActShareTest;
import kh.ipay.mobile.util.AppSettings;

/**
 * Gift vouchers (C14), from "Gift" on the home screen: a USD 10 birthday voucher for Bopha, whose
 * number is a customer's, is paid on the payment screen and then listed among the sent gifts as
 * redeemed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActGiftTest {

    @Test
    public void sendAndPayABirthdayVoucherToACustomer() throws Exception {
        Backend backend = Harness.startBackend();
        Robolectric.setupContentProvider(ActShareTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActHomeTabs home = openHome(backend);
        find(home.getWindow().getDecorView(), "Gift").performClick();
        ActGift gift = Harness.follow(ActGift.class);

        Harness.await(() -> find(gift.getWindow().getDecorView(), "Birthday") != null);
        gift.findViewById(R.id.btnCurUsd).performClick();
        Harness.await(() -> find(gift.getWindow().getDecorView(), "10.00") != null);
        tap(gift, "10.00");
        Harness.await(() -> "USD 10.00".equals(text(gift, R.id.amount)));

        // Bopha's number: the app finds she is a customer.
        ((EditText) gift.findViewById(R.id.etMobileNo)).setText("85511223344");
        Harness.await(() -> gift.findViewById(R.id.lytContactInfo).isShown());
        assertEquals(gift.getString(R.string.ipay_customer), text(gift, R.id.tvCustomerStatus));
        gift.findViewById(R.id.btnSend).performClick();
        ActPayment pay = Harness.follow(ActPayment.class);
        assertEquals("Gift", pay.getIntent().getStringExtra("payee_type"));
        assertEquals("10", pay.getIntent().getStringExtra("amount"));
        Harness.await(() -> text(pay, R.id.per_max_amount).startsWith("USD"));
        pay.findViewById(R.id.btnPay).performClick();
        ActPaymentSummary summary = Harness.follow(ActPaymentSummary.class);
        assertTrue(Harness.clickButton(summary, "Confirm"));
        answer(pay, summary);
        ActPin pin = Harness.follow(ActPin.class);
        Harness.typePin(pin, "1234");
        answer(pay, pin);
        Harness.follow(ActPaymentSuccessPopUp.class);
        assertEquals(130.00, backend.state.customers.get("bopha").accounts.get(0).balance, 0.001);

        // The sent gifts list shows it paid to Bopha.
        gift.findViewById(R.id.btnSentGift).performClick();
        Harness.await(() -> find(gift.getWindow().getDecorView(), gift.getString(R.string.redeemed)) != null);
        assertNotNull(find(gift.getWindow().getDecorView(), "85511223344"));
        assertNotNull(find(gift.getWindow().getDecorView(), "USD 10.00"));
    }

    /** Hands the result of a screen the payment started for a result back to it. */
    private static void answer(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Harness.idle(50);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the list item holding that text. */
    private static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs the seeded customer in on ActLogin and waits for home to load the accounts. */
    private static ActHomeTabs openHome(Backend backend) {
        ActHomeTabs home = Harness.signInToHome(backend);
        AppSettings settings = IPayApplication.getInstance().getSettings();
        Harness.await(() -> settings.hasVerifiedAccounts() && settings.getUpid() != null);
        return home;
    }
}
