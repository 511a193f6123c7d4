/*
 * Checks that signing in as a customer who has no recovery questions leads to the questions screen
 * and then to the home tabs. Each test gets a fresh backend in setUp, which tearDown stops. The
 * test first submits with nothing chosen and expects the first-question error. It then picks two
 * questions, types the answers, and checks both the success message and the flag on the backend's
 * customer record. Handing the success page's intent back as RESULT_OK is what lets the flow go on
 * to home.
 */
package kh.ipay.mobile.ui.questions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        // This record is read again at the end, so that check relies on the backend updating this
        // same object while the app runs.
        State.Customer sokha = backend.state.customers.get("sokha");
        // This phone already has the customer's PIN.
        IPayApplication.getInstance().getSettings().setLoginName("sokha");
        // Both the PIN and its created mark are stored. In ActUserNameTest, a login on a phone
        // without them starts ActPin instead.
        IPayApplication.getInstance().getSettings().setPin("1234");
        IPayApplication.getInstance().getSettings().markPinCreated();
        Harness.submitLogin(Robolectric.buildActivity(ActLogin.class).setup().get(), "sokha", "Sokha@2024");

        ActSecQuestions questions = Harness.follow(ActSecQuestions.class);
        Spinner first = questions.findViewById(R.id.spnQue1);
        Spinner second = questions.findViewById(R.id.spnQue2);
        // The question list loads asynchronously. Waiting for all 4 entries keeps setSelection(3)
        // below within range.
        Harness.await(() -> first.getAdapter() != null && first.getAdapter().getCount() == 4);
        // Nothing is chosen yet, so the first check to fail is the missing first question.
        Harness.clickText(questions, "Submit");
        assertEquals(questions.getString(R.string.que1_required), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));

        first.setSelection(3);
        second.setSelection(1);
        // Lets the spinners' selection handling run before the answers are typed.
        Harness.idle(50);
        ((EditText) questions.findViewById(R.id.etAns1)).setText("Battambang");
        ((EditText) questions.findViewById(R.id.etAns2)).setText("Mekong");
        Harness.clickText(questions, "Submit");
        Intent saved = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(questions.getString(R.string.questions_add_success), saved.getStringExtra("message"));
        assertEquals("Y", sokha.accountRecoveryEnabled);

        // Acts as the user closing the success page. Without this result the questions screen does
        // not go on to home.
        shadowOf(questions).receiveResult(saved, Activity.RESULT_OK, new Intent());
        Harness.awaitStarted(ActHomeTabs.class);
    }
}
