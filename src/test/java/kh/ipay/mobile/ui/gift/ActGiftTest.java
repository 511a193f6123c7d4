/*
 * Drives the gift voucher screen. openGift registers a contacts provider, grants permission to
 * read contacts, signs in to home and opens ActGift from its "Gift" text. Each test waits for the
 * occasions, types a mobile number and sends, landing on ActPayment with "Gift" as payee type. For
 * a customer's number the payment is made with a PIN, and the sent-gifts list is checked. For an
 * unknown number the email field appears, and its value travels in the voucher extra.
 */
package kh.ipay.mobile.ui.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.gift.GiftVoucher;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSuccessPopUp;
import kh.ipay.mobile.ui.share.ActShareTest;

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
        ActGift gift = openGift(backend);

        // The occasions come from the backend, so "Birthday" appearing is the sign that the screen
        // has loaded.
        Harness.await(() -> Harness.findText(gift.getWindow().getDecorView(), "Birthday") != null);
        gift.findViewById(R.id.btnCurUsd).performClick();
        // The amount choices for USD appear only after the currency is chosen.
        Harness.await(() -> Harness.findText(gift.getWindow().getDecorView(), "10.00") != null);
        Harness.tapText(gift, "10.00");
        Harness.await(() -> "USD 10.00".equals(Harness.textOf(gift, R.id.amount)));

        // Bopha's number: the app finds she is a customer.
        ((EditText) gift.findViewById(R.id.etMobileNo)).setText("85511223344");
        // The contact info layout is shown once the number lookup finds a customer.
        Harness.await(() -> gift.findViewById(R.id.lytContactInfo).isShown());
        assertEquals(gift.getString(R.string.ipay_customer), Harness.textOf(gift, R.id.tvCustomerStatus));
        gift.findViewById(R.id.btnSend).performClick();
        ActPayment pay = Harness.follow(ActPayment.class);
        assertEquals("Gift", pay.getIntent().getStringExtra("payee_type"));
        // The amount extra is the bare "10", not the "10.00" shown on the screen.
        assertEquals("10", pay.getIntent().getStringExtra("amount"));
        // The per-transaction maximum is awaited before paying, because it arrives in its own
        // answer.
        Harness.await(() -> Harness.textOf(pay, R.id.per_max_amount).startsWith("USD"));
        Harness.payWithPin(pay, "1234");
        Harness.follow(ActPaymentSuccessPopUp.class);
        // The gift is checked in the recipient's first account in backend state, under the "bopha"
        // key.
        assertEquals(130.00, backend.state.customers.get("bopha").accounts.get(0).balance, 0.001);

        // The sent gifts list shows it paid to Bopha.
        gift.findViewById(R.id.btnSentGift).performClick();
        // The redeemed label appearing shows that the sent-gifts list has loaded.
        Harness.await(() -> Harness.findText(gift.getWindow().getDecorView(), gift.getString(R.string.redeemed)) != null);
        assertNotNull(Harness.findText(gift.getWindow().getDecorView(), "85511223344"));
        assertNotNull(Harness.findText(gift.getWindow().getDecorView(), "USD 10.00"));
    }

    @Test
    public void aVoucherForANumberOutsideIPayGoesWithTheEmailGiven() throws Exception {
        ActGift gift = openGift(Harness.startBackend());
        Harness.await(() -> Harness.findText(gift.getWindow().getDecorView(), "Birthday") != null);

        ((EditText) gift.findViewById(R.id.etMobileNo)).setText("85512999888");
        // The email layout appears for a number that the lookup does not find.
        Harness.await(() -> gift.findViewById(R.id.lytEmail).isShown());
        ((EditText) gift.findViewById(R.id.etEmail)).setText("sok@example.com");
        gift.findViewById(R.id.btnSend).performClick();
        ActPayment pay = Harness.follow(ActPayment.class);
        assertEquals("Gift", pay.getIntent().getStringExtra("payee_type"));
        // The email typed in travels inside the serialized GiftVoucher extra, not as its own
        // extra.
        assertEquals("sok@example.com", ((GiftVoucher) pay.getIntent().getSerializableExtra("giftVoucher")).getPayeeEmail());
    }

    /** Signs in with the phone's contacts readable and taps "Gift" on the home screen. */
    private static ActGift openGift(Backend backend) {
        // The contacts provider from ActShareTest answers queries made under the contacts
        // authority.
        Robolectric.setupContentProvider(ActShareTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActHomeTabs home = Harness.openHomeWithAccounts(backend);
        Harness.findText(home.getWindow().getDecorView(), "Gift").performClick();
        return Harness.follow(ActGift.class);
    }
}
