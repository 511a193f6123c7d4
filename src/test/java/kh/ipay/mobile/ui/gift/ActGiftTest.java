package kh.ipay.mobile.ui.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.share.ActShareTest;

/**
 * Gift vouchers (C14), from "Gift" on the home screen: a USD 10 birthday voucher for Bopha, whose
 * number is a customer's, goes to the payment screen and is listed among the sent gifts, waiting
 * for its payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActGiftTest {

    @Test
    public void sendABirthdayVoucherToACustomer() throws Exception {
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
        Intent pay = started(ActPayment.class);
        assertEquals("Gift", pay.getStringExtra("payee_type"));
        assertEquals("10", pay.getStringExtra("amount"));
        assertEquals("USD", pay.getStringExtra("currencyType"));
        Robolectric.buildActivity(ActPayment.class, pay).setup();

        // The sent gifts list shows it, waiting for its payment.
        gift.findViewById(R.id.btnSentGift).performClick();
        Harness.await(() -> find(gift.getWindow().getDecorView(), "85511223344") != null);
        assertNotNull(find(gift.getWindow().getDecorView(), gift.getString(R.string.pending_status)));
        assertNotNull(find(gift.getWindow().getDecorView(), "USD 10.00"));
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

    private static Intent started(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            Intent intent = Harness.nextStarted();
            while (intent != null && !screen.getName().equals(intent.getComponent().getClassName())) {
                intent = Harness.nextStarted();
            }
            found[0] = intent;
            return intent != null;
        });
        return found[0];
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
        app.getSession().setPin("2468");
        app.getSession().markPinCreated();
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.await(() -> app.getSession().hasVerifiedAccounts() && app.getSession().getUpid() != null);
        return home;
    }
}
