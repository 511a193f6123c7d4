package kh.ipay.mobile.ui.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.settings.ActPin;
import kh.ipay.mobile.util.firebase.FirebaseMessageService;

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
        Security.removeProvider(PhoneKeyStore.NAME);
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
        assertTrue(click(home.getWindow().getDecorView(), "Send to anyone"));
        ActPayment pay = Harness.follow(ActPayment.class);
        Harness.await(() -> !pay.remarkInput.getText().toString().isEmpty());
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
        Security.addProvider(new PhoneKeyStore());

        // The shop's web checkout reaches the phone as a push while home is open.
        Bundle data = new Bundle();
        data.putString("notificationType", "WEB_PAYMENT");
        data.putString("data", "{\"instrumentReference\":\"WEB-700001\"}");
        data.putString("notification", "{\"title\":\"Angkor Mart Online\",\"body\":\"Confirm your order\"}");
        // The phone has a notification sound, which the service plays.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(data));
        Harness.idle(50);
        Dialog push = ShadowDialog.getLatestDialog();
        assertEquals("Confirm your order", ((TextView) push.findViewById(R.id.tvmessage)).getText().toString());
        push.findViewById(R.id.btnOk).performClick();

        ActPayment pay = Harness.follow(ActPayment.class);
        assertEquals("Angkor Mart Online", pay.payeeNameView.getText().toString());
        assertEquals("12.50", pay.amountInput.getText().toString());
        Harness.await(() -> !pay.remarkInput.getText().toString().isEmpty());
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

    /** Home → "Fund transfer", with the n-th bank and then USD picked, and the limits loaded. */
    private static ActPayment openFundTransfer(Backend backend, int bank) {
        ActHomeTabs home = openHome(backend);
        assertTrue(click(home.getWindow().getDecorView(), "Fund transfer"));
        ActPayment pay = Harness.follow(ActPayment.class);
        Harness.await(() -> pay.banks.size() > 1 && !pay.remarkInput.getText().toString().isEmpty());
        pay.bankSpinner.setSelection(bank);
        Harness.idle(50);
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
            click(pin.getWindow().getDecorView(), String.valueOf(digit));
        }
        return pin;
    }

    /** Clicks the button (if any) on a screen started for a result and hands its result back. */
    private static void answer(Activity caller, Activity screen, String button) {
        if (button != null) {
            assertTrue(click(screen.getWindow().getDecorView(), button));
        }
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Harness.idle(50);
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && view.isEnabled() && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signs the seeded customer in as ActLogin does, with a PIN set, and opens home. */
    private static ActHomeTabs openHome(Backend backend) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        app.getLoginService(app).login(State.TEST_USER, State.TEST_PASSWORD, (response, code) -> body[0] = response);
        Harness.await(() -> body[0] != null);
        IsLoginSuccess login = new Gson().fromJson(body[0], IsLoginSuccess.class);
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(State.TEST_USER);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        app.getSession().setPin(PIN);
        app.getSession().markPinCreated();
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.await(() -> app.getSession().hasVerifiedAccounts() && app.getSession().getUpid() != null);
        return home;
    }

    /**
     * The phone's keystore (provider "AndroidKeyStore"), which the host has and Robolectric lacks:
     * the AES keys the app generates there for fingerprint confirmation, kept in memory.
     */
    private static final class PhoneKeyStore extends Provider {
        static final String NAME = "AndroidKeyStore";
        static final Map<String, Key> KEYS = new HashMap<>();

        PhoneKeyStore() {
            super(NAME, 1.0, "the phone's keystore");
            putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Store();
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator();
                }
            });
        }

        static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(int size, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                return KEYS.get(alias);
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                KEYS.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }
        }
    }
}
