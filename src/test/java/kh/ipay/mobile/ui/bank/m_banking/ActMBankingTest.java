package kh.ipay.mobile.ui.bank.m_banking;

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
import kh.ipay.mobile.ui.bank.m_banking.cards.ActCardManagement;

/** D3: the m-banking hub opens a feature for a customer with verified accounts, and says why not otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ActMBankingTest {

    @Test
    public void homeOpensTheHubWhichOpensCards() throws Exception {
        signIn(Harness.startBackend());
        ActMBanking hub = openHub();
        assertTrue(clickButton(hub.getWindow().getDecorView(), "Cards"));
        started(ActCardManagement.class);
        assertTrue(hub.isFinishing());
    }

    @Test
    public void withoutAVerifiedAccountTheHubSaysSo() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = signIn(backend);
        for (State.Account account : dara.accounts) {
            account.verified = false;
        }
        ActMBanking hub = openHub();
        assertTrue(clickButton(hub.getWindow().getDecorView(), "Standing orders"));
        assertEquals(hub.getString(R.string.no_verified_accounts), started(ActErrorPage.class).getStringExtra("message"));
        assertFalse(hub.isFinishing());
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
