package kh.ipay.mobile.ui.bank.m_banking.standing_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;

/** D10: list an account's standing orders, add one, and delete one. */
@RunWith(RobolectricTestRunner.class)
public class ActStandingOrdersTest {

    @Test
    public void theCustomerAddsAndDeletesStandingOrders() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = signIn(backend);
        State.Account aba = dara.accounts.get(1);
        ActMBanking hub = openHub();
        assertTrue(clickButton(hub.getWindow().getDecorView(), "Standing orders"));
        ActStandingOrders orders = Harness.follow(ActStandingOrders.class);
        Spinner from = orders.findViewById(R.id.spnFromAccounts);
        ListView list = orders.findViewById(R.id.lvStandingOrder);
        Harness.await(() -> from.getAdapter() != null && from.getAdapter().getCount() == 2);

        // The ABA account pays ACLEDA 50.00 a month.
        from.setSelection(1);
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("USD 50.00", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(orders.getString(R.string.monthly), ((TextView) row.findViewById(R.id.tvFrequency)).getText().toString());

        // A new weekly order from the wallet to an ABA account.
        orders.findViewById(R.id.btnAddSO).performClick();
        ActNewStandingOrder form = Harness.follow(ActNewStandingOrder.class);
        List<View> fields = new ArrayList<>();
        collect(form.findViewById(android.R.id.content), fields);
        Spinner payer = (Spinner) fields.get(0), bank = (Spinner) fields.get(1), frequency = (Spinner) fields.get(4);
        Harness.await(() -> payer.getAdapter() != null && bank.getAdapter() != null);
        assertEquals(2, bank.getAdapter().getCount());
        ((EditText) fields.get(2)).setText("987654321");
        ((EditText) fields.get(3)).setText("25");
        frequency.setSelection(1);
        pickDate((TextView) fields.get(5), 2027, 0, 4);
        pickDate((TextView) fields.get(6), 2027, 5, 28);
        fields.get(7).performClick();
        Harness.await(form::isFinishing);
        State.Account wallet = dara.accounts.get(0);
        assertTrue(backend.getLog().contains("POST /customers/" + State.TEST_USER + "/standing-orders"));

        // The seeded order is deleted.
        row.performClick();
        orders.findViewById(R.id.delete_so).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(orders.getString(R.string.success_so_deleted), started(ActErrorPage.class).getStringExtra("message"));
        Harness.await(() -> list.getVisibility() == View.GONE);

        // The wallet now has the new order.
        from.setSelection(0);
        Harness.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        View added = list.getAdapter().getView(0, null, list);
        assertEquals(wallet.accountNumber, ((TextView) added.findViewById(R.id.tvFromAccNo)).getText().toString());
        assertEquals("USD 25.00", ((TextView) added.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(orders.getString(R.string.weekly), ((TextView) added.findViewById(R.id.tvFrequency)).getText().toString());
        assertEquals("2027-06-28", ((TextView) added.findViewById(R.id.tvEndDate)).getText().toString());
    }

    /** The form's inputs in screen order: spinners, text fields, date fields and the button. */
    private static void collect(View view, List<View> fields) {
        if (view instanceof Spinner || view instanceof EditText || view instanceof Button
                || (view instanceof TextView && ((TextView) view).isClickable())) {
            fields.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && !(view instanceof Spinner) && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    private static void pickDate(TextView field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(0);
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
