package kh.ipay.mobile.ui.bank.m_banking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import android.app.Activity;

import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.settings.ActPin;

/** D5: list the ATM cards, open one and suspend it with a reason after the PIN check. */
@RunWith(RobolectricTestRunner.class)
public class ActCardManagementTest {

    @Test
    public void theCustomerSuspendsAnActiveCard() throws Exception {
        signIn(Harness.startBackend());
        // The customer set a PIN earlier (A11), which confirms card changes.
        ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings().setPin("2468");
        ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings().markPinCreated();
        ActMBanking hub = openHub();
        assertTrue(clickButton(hub.getWindow().getDecorView(), "Cards"));
        ActCardManagement cards = Harness.follow(ActCardManagement.class);
        RecyclerView list = cards.findViewById(R.id.rvCards);
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        assertEquals("4218 **** **** 5678", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals(cards.getString(R.string.active), ((TextView) first.getChildAt(2)).getText().toString());
        first.performClick();

        ActCardDetails details = Harness.follow(ActCardDetails.class);
        assertEquals(details.getString(R.string.suspend_this_card), ((TextView) details.findViewById(R.id.tvBtn)).getText().toString());
        details.findViewById(R.id.btnActivateDeactivate).performClick();
        ActSuspendCard suspend = Harness.follow(ActSuspendCard.class);
        Spinner reasons = suspend.findViewById(R.id.spnReason);
        Harness.await(() -> reasons.getAdapter() != null);
        suspend.findViewById(R.id.btnSubmit).performClick();
        assertEquals(suspend.getString(R.string.please_set_a_reason), started(ActErrorPage.class).getStringExtra("message"));

        reasons.setSelection(2);
        assertEquals("Stolen", reasons.getSelectedItem().toString());
        suspend.findViewById(R.id.btnSubmit).performClick();
        Intent pin = started(ActPin.class);
        assertEquals(104, pin.getIntExtra("security_type", 0));
        // The PIN screen (A11) accepts the customer's PIN and hands back OK.
        shadowOf(suspend).receiveResult(pin, Activity.RESULT_OK, null);
        Intent done = started(ActErrorPage.class);
        assertEquals("SUCCESS", done.getStringExtra("type"));

        // Back on the list the card shows suspended.
        shadowOf(suspend).receiveResult(done, Activity.RESULT_OK, null);
        ActCardManagement again = Harness.follow(ActCardManagement.class);
        RecyclerView updated = again.findViewById(R.id.rvCards);
        Harness.await(() -> updated.getAdapter() != null && updated.getAdapter().getItemCount() == 2);
        updated.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        updated.layout(0, 0, 1080, 1920);
        assertEquals(again.getString(R.string.suspended), ((TextView) ((ViewGroup) updated.getChildAt(0)).getChildAt(2)).getText().toString());
    }
    private static boolean clickButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            for (Intent intent = Harness.nextStarted(); intent != null; intent = Harness.nextStarted()) {
                if (screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The m-banking hub as home opens it, once home has loaded the customer's accounts. */
    private static ActMBanking openHub() {
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        Harness.await(() -> app.getSettings().hasAssociatedAccounts());
        Harness.idle(200);
        clickButton(home.getWindow().getDecorView(), "Mobile banking");
        return Harness.follow(ActMBanking.class);
    }

    /** Signs the seeded customer in and puts the tokens in place as ActLogin does. */
    private static State.Customer signIn(Backend backend) {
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
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        app.getSession().setLastName(dara.lastName);
        return dara;
    }
}
