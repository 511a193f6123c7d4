package kh.ipay.mobile.ui.questions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.profile.ActLogin;

/** A10: a customer without recovery questions is asked for them on the way home after signing in. */
@RunWith(RobolectricTestRunner.class)
public class ActSecQuestionsTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void chosenQuestionsAreSavedBeforeHome() {
        State.Customer sokha = backend.state.customers.get("sokha");
        // This phone already has the customer's PIN.
        IPayApplication.getInstance().getSettings().setLoginName("sokha");
        IPayApplication.getInstance().getSettings().setPin("1234");
        IPayApplication.getInstance().getSettings().markPinCreated();
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("sokha");
        ((EditText) login.findViewById(R.id.password)).setText("Sokha@2024");
        login.findViewById(R.id.email_sign_in_button).performClick();

        ActSecQuestions questions = Harness.follow(ActSecQuestions.class);
        Spinner first = questions.findViewById(R.id.spnQue1);
        Spinner second = questions.findViewById(R.id.spnQue2);
        Harness.await(() -> first.getAdapter() != null && first.getAdapter().getCount() == 4);
        clickText(questions, "Submit");
        assertEquals(questions.getString(R.string.que1_required), awaitStarted(ActErrorPage.class).getStringExtra("message"));

        first.setSelection(3);
        second.setSelection(1);
        Harness.idle(50);
        ((EditText) questions.findViewById(R.id.etAns1)).setText("Battambang");
        ((EditText) questions.findViewById(R.id.etAns2)).setText("Mekong");
        clickText(questions, "Submit");
        Intent saved = awaitStarted(ActErrorPage.class);
        assertEquals(questions.getString(R.string.questions_add_success), saved.getStringExtra("message"));
        assertEquals("Y", sokha.accountRecoveryEnabled);

        shadowOf(questions).receiveResult(saved, Activity.RESULT_OK, new Intent());
        awaitStarted(ActHomeTabs.class);
    }

    private static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static Intent awaitStarted(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
