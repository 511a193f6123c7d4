package kh.ipay.mobile.ui.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.widget.TextView;

import java.security.Security;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.settings.ActPin;

/**
 * The payment screen's common flow (amount, limits, summary, PIN or fingerprint, fee, secure
 * payment, success), reached from the home screen for a bank transfer (C1) and a send-to-anyone
 * (C2), and from a web-checkout push (C8), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActPaymentTest {

    private static final String PIN = "2468";

    @After
    public void tearDown() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void bankTransferFromHomeMovesTheMoneyToTheBeneficiary() throws Exception {
        Backend backend = Harness.startBackend();
        ActPayment pay = openFundTransfer(backend, 1);
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        State.Account aba = backend.state.customers.get(State.TEST_USER).accounts.get(1);
        State.Account acleda = backend.state.customers.get("sophea").accounts.get(1);
        // Paid from the linked ABA account rather than the default wallet.
        pay.accountSpinner.setSelection(1);
        Harness.await(() -> pay.avblBalanceView.getText().toString().equals("USD 1,200.00"));
        enterBeneficiary(pay, "000123456789");
        assertEquals("Sophea Chan", pay.accountInput2.getText().toString());
        pay.amountInput.setText("25.00");
        pay.submitButton.performClick();

        ActPaymentSummary summary = Harness.follow(ActPaymentSummary.class);
        assertEquals("000123456789", ((TextView) summary.findViewById(R.id.tvReceiverAcc)).getText().toString());
        answer(pay, summary, "Confirm");
        answer(pay, enterPin(), null);
        // A transfer to another customer's bank account carries the stand-in's fee.
        Harness.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog fee = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) fee.findViewById(R.id.tvmessage)).getText().toString().contains("USD 0.50"));
        fee.findViewById(R.id.btnOk).performClick();

        ActPaymentSuccessPopUp success = Harness.follow(ActPaymentSuccessPopUp.class);
        assertEquals("USD 25.00", ((TextView) success.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(1174.50, aba.balance, 0.001);
        assertEquals(500.00, wallet.balance, 0.001);
        assertEquals(325.00, acleda.balance, 0.001);
        backend.stop();
    }

    @Test
    public void sendToAnyoneByPhonePaysTheCustomerBehindTheNumber() throws Exception {
        Backend backend = Harness.startBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActHomeTabs home = openHome(backend);
        assertTrue(Harness.clickButton(home, "Send to anyone"));
        ActPayment pay = Harness.follow(ActPayment.class);
        Harness.await(() -> !pay.remarkInput.getText().toString().isEmpty() && pay.accountsLoaded);
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        State.Account sophea = backend.state.customers.get("sophea").accounts.get(0);

        // Each number typed is looked up: no customer's can't be paid here, a customer's shows
        // the iPay card with the name behind the number.
        TextView status = pay.findViewById(R.id.tvCustomerStatus);
        pay.altAccountInput.setText("012999888");
        Harness.await(() -> pay.getString(R.string.ipay_customer_non).contentEquals(status.getText()));
        assertEquals(pay.getString(R.string.error_non_iPay_user), ((TextView) pay.findViewById(R.id.tvPayTypeMsg)).getText().toString());
        assertFalse(pay.submitButton.isEnabled());
        pay.altAccountInput.setText("070112233");
        Harness.await(() -> "Sophea Chan".equals(pay.accountSettings.payeeName));
        assertEquals(pay.getString(R.string.ipay_customer), status.getText().toString());
        pay.usdButton.performClick();
        Harness.await(() -> pay.maxPerTransactionText.getText().toString().startsWith("USD"));
        pay.amountInput.setText("10");
        pay.submitButton.performClick();

        ActPaymentSummary summary = Harness.follow(ActPaymentSummary.class);
        assertEquals("Sophea Chan", ((TextView) summary.findViewById(R.id.tvReceiverName)).getText().toString());
        answer(pay, summary, "Confirm");
        answer(pay, enterPin(), null);

        Harness.follow(ActPaymentSuccessPopUp.class);
        assertEquals(490.00, wallet.balance, 0.001);
        assertEquals(90.00, sophea.balance, 0.001);
        backend.stop();
    }

    @Test
    public void webCheckoutPushIsPaidWithAFingerprint() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = openHome(backend);
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        // This customer confirms payments with a fingerprint instead of a PIN.
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        app.getSettings().setPinEnabled(false);
        app.getSettings().setFingerprintEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Harness.installKeyStore();

        // The shop's web checkout reaches the phone as a push while home is open.
        Bundle data = new Bundle();
        data.putString("notificationType", "WEB_PAYMENT");
        data.putString("data", "{\"instrumentReference\":\"WEB-700001\"}");
        data.putString("notification", "{\"title\":\"Angkor Mart Online\",\"body\":\"Confirm your order\"}");
        Harness.push(data);
        Harness.idle(50);
        Dialog push = ShadowDialog.getLatestDialog();
        assertEquals("Confirm your order", ((TextView) push.findViewById(R.id.tvmessage)).getText().toString());
        push.findViewById(R.id.btnOk).performClick();

        ActPayment pay = Harness.follow(ActPayment.class);
        assertEquals("Angkor Mart Online", pay.payeeNameView.getText().toString());
        assertEquals("12.50", pay.amountInput.getText().toString());
        Harness.await(() -> !pay.remarkInput.getText().toString().isEmpty() && pay.accountsLoaded);
        pay.usdButton.performClick();
        Harness.await(() -> pay.maxPerTransactionText.getText().toString().startsWith("USD"));
        pay.submitButton.performClick();
        answer(pay, Harness.follow(ActPaymentSummary.class), "Confirm");
        sensor.authenticationSucceeds();
        Harness.idle(50);

        Harness.follow(ActPaymentSuccessPopUp.class);
        assertEquals(487.50, wallet.balance, 0.001);
        assertEquals(12.50, backend.state.merchantAccounts.get("MUP300001").balance, 0.001);
        assertTrue(backend.state.instruments.get("WEB-700001").paid);
        backend.stop();
    }

    @Test
    public void amountsOutsideTheLimitsOrTheBalanceAreRefused() throws Exception {
        Backend backend = Harness.startBackend();
        ActPayment pay = openFundTransfer(backend, 1);
        enterBeneficiary(pay, "000123456789");

        // More than the account holds: the screen's own range message (up to the balance), nothing sent.
        pay.amountInput.setText("1500");
        pay.submitButton.performClick();
        assertEquals(pay.getString(R.string.min_amount) + " USD 1.00- USD 500.00", String.valueOf(pay.amountInput.getError()));

        // Within the balance, but not with the fee: the stand-in refuses it with its message.
        pay.amountInput.setText("499.80");
        pay.submitButton.performClick();
        answer(pay, Harness.follow(ActPaymentSummary.class), "Confirm");
        answer(pay, enterPin(), null);
        ActErrorPage error = Harness.follow(ActErrorPage.class);
        assertTrue(error.getIntent().getStringExtra("message").startsWith("Insufficient balance"));
        assertEquals(500.00, backend.state.customers.get(State.TEST_USER).accounts.get(0).balance, 0.001);
        backend.stop();
    }

    @Test
    public void transferToAnotherBankIsCheckedOnItsNetworkAndSentInItsHours() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = openHome(backend);
        assertTrue(Harness.clickButton(home, "Fund transfer"));
        ActPayment pay = Harness.follow(ActPayment.class);
        Harness.await(() -> !pay.remarkInput.getText().toString().isEmpty() && pay.accountsLoaded
                && pay.bankIndex == 1 && pay.maxPerTransactionText.getText().toString().startsWith("KHR"));
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        // Canadia Bank has no account check of its own: RFT validates the account on its network.
        pay.bankSpinner.setSelection(3);
        Harness.await(() -> pay.bankIndex == 2);
        pay.maxPerTransactionText.setText("");
        Harness.await(() -> pay.maxPerTransactionText.getText().toString().startsWith("KHR"));
        pay.accountNumberField.setText("1234567890");
        pay.maxPerTransactionText.setText("");
        pay.firstOptionButton.performClick();
        Harness.await(() -> "Vannak Chea".equals(pay.accountInput2.getText().toString())
                && pay.maxPerTransactionText.getText().toString().startsWith("KHR"));
        // FAST goes out at once in the network's hours; outside them the app asks first.
        pay.maxPerTransactionText.setText("");
        pay.fastButton.performClick();
        Harness.await(() -> pay.maxPerTransactionText.getText().toString().startsWith("KHR"));
        pay.amountInput.setText("40000");
        pay.submitButton.performClick();
        answer(pay, Harness.follow(ActPaymentSummary.class), "Confirm");
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        answer(pay, enterPin(), null);

        Harness.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertEquals(hour < 8 || hour >= 20, asked.findViewById(R.id.btnYes) != null);
        if (asked.findViewById(R.id.btnYes) != null) {
            assertTrue(((TextView) asked.findViewById(R.id.tvMsg)).getText().toString().contains("08:00 - 20:00"));
            asked.findViewById(R.id.btnYes).performClick();
            Harness.await(() -> ShadowDialog.getLatestDialog() != asked);
        }
        Dialog fee = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) fee.findViewById(R.id.tvmessage)).getText().toString().contains("KHR 2000.00"));
        fee.findViewById(R.id.btnOk).performClick();

        Harness.follow(ActPaymentSuccessPopUp.class);
        assertEquals(489.50, wallet.balance, 0.001);
        backend.stop();
    }

    /** Home → "Fund transfer", with the n-th bank and then USD picked, and their limits loaded. */
    private static ActPayment openFundTransfer(Backend backend, int bank) {
        ActHomeTabs home = openHome(backend);
        assertTrue(Harness.clickButton(home, "Fund transfer"));
        ActPayment pay = Harness.follow(ActPayment.class);
        // Each bank picked, the first one too, falls back to KHR and asks for its limits; each
        // answer must be in before the next question, or a late one overwrites it.
        Harness.await(() -> !pay.remarkInput.getText().toString().isEmpty() && pay.accountsLoaded
                && pay.bankIndex == 1 && pay.maxPerTransactionText.getText().toString().startsWith("KHR"));
        pay.bankSpinner.setSelection(bank);
        Harness.await(() -> pay.bankIndex == 2);
        pay.maxPerTransactionText.setText("");
        Harness.await(() -> pay.maxPerTransactionText.getText().toString().startsWith("KHR"));
        pay.usdButton.performClick();
        Harness.await(() -> pay.maxPerTransactionText.getText().toString().startsWith("USD"));
        return pay;
    }

    /** Types the beneficiary account and leaves the field, which validates it at the bank. */
    private static void enterBeneficiary(ActPayment pay, String account) {
        Harness.idle(50);
        pay.accountNumberField.requestFocus();
        pay.accountNumberField.setText(account);
        pay.amountInput.requestFocus();
        Harness.await(() -> !pay.accountInput2.getText().toString().isEmpty());
    }

    /** The PIN screen the payment opens, with the customer's PIN typed in. */
    private static ActPin enterPin() {
        ActPin pin = Harness.follow(ActPin.class);
        for (char digit : PIN.toCharArray()) {
            Harness.clickButton(pin, String.valueOf(digit));
        }
        return pin;
    }

    /** Clicks the button (if any) on a screen started for a result and hands its result back. */
    private static void answer(Activity caller, Activity screen, String button) {
        if (button != null) {
            assertTrue(Harness.clickButton(screen, button));
        }
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Harness.idle(50);
    }

    /** Signs the seeded customer in as ActLogin does, with a PIN set, and opens home. */
    private static ActHomeTabs openHome(Backend backend) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        Harness.signIn(backend, true);
        app.getSession().setPin(PIN);
        app.getSession().markPinCreated();
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.await(() -> app.getSession().hasVerifiedAccounts() && app.getSession().getUpid() != null);
        return home;
    }
}
