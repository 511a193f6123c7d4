/*
 * Reaches the contact form the way a customer would, from login through forgot password and forgot
 * user name to the contact method choice, and then submits it. One test expects a valid request to
 * be posted to the contact endpoint, followed by a success popup with request code 1059. Continue
 * on that popup must lead back through the form to the start screen. The other test expects a
 * too-short comment to be refused with the form's own message.
 */
package kh.ipay.mobile.ui.contact_ipay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.ui.questions.ActUserName;

/** E1: a customer who forgot their user name asks support to contact them (with the E2 result popup). */
@RunWith(RobolectricTestRunner.class)
public class ActSubmitContactDetailsTest {

    @Test
    public void aContactRequestReachesSupport() throws Exception {
        Backend backend = Harness.startBackend();
        ActSubmitContactDetails form = openForm();
        Spinner reasons = form.findViewById(R.id.spnReason);
        // The test waits until the reason spinner reports four items before reading its selection.
        Harness.await(() -> reasons.getCount() == 4);
        // The hint sits after the four reasons and is what the form starts on.
        assertEquals(form.getString(R.string.hint_select_reason), reasons.getSelectedItem().toString());

        ((EditText) form.findViewById(R.id.etMobileNo)).setText("85598765432");
        ((EditText) form.findViewById(R.id.etComment)).setText("I forgot my user name.");
        // Index 0 picks the first real reason instead of the hint the form opens on.
        reasons.setSelection(0);
        form.findViewById(R.id.rbMobile).performClick();
        form.findViewById(R.id.btnSend).performClick();

        Intent popup = Harness.awaitStarted(ActErrorPage.class);
        // The popup is identified by its request code, and the same intent is later used to hand
        // its result back to the form.
        assertEquals(1059, popup.getIntExtra("requestCode", 0));
        List<String> log = backend.getLog();
        // Only the last logged request is checked, so earlier calls made on the way to the form do
        // not matter.
        assertEquals("POST /contact-ipay", log.get(log.size() - 1));
        // E2: Continue on the success popup returns to the form, which goes to the start screen.
        ActErrorPage page = Robolectric.buildActivity(ActErrorPage.class, popup).setup().get();
        page.findViewById(R.id.btnContinue).performClick();
        // Robolectric does not pass a finished activity's result to its caller by itself, so it is
        // delivered by hand with the popup's own result code and data.
        shadowOf(form).receiveResult(popup, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Harness.awaitStarted(ActMainScreen.class);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void aShortCommentGetsTheFormsOwnMessage() throws Exception {
        Backend backend = Harness.startBackend();
        ActSubmitContactDetails form = openForm();
        Spinner reasons = form.findViewById(R.id.spnReason);
        Harness.await(() -> reasons.getCount() == 4);
        ((EditText) form.findViewById(R.id.etMobileNo)).setText("85598765432");
        ((EditText) form.findViewById(R.id.etComment)).setText("help");
        // Every field is valid except the four-character comment, so only the comment length can
        // cause the refusal.
        reasons.setSelection(1);
        form.findViewById(R.id.rbMobile).performClick();
        form.findViewById(R.id.btnSend).performClick();

        Intent popup = Harness.awaitStarted(ActErrorPage.class);
        // The popup's message must be exactly the form's err_comment_length string.
        assertEquals(form.getString(R.string.err_comment_length), popup.getStringExtra("message"));
    }

    /** Login → forgot password → forgot user name → contact by form. */
    private static ActSubmitContactDetails openForm() {
        // Each click starts the next screen, which Harness.follow then builds. The method screen
        // must show the forgot-user-name hint, and its email option is what opens the form.
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        login.findViewById(R.id.tvForgotPwd).performClick();
        ActUserName userName = Harness.follow(ActUserName.class);
        userName.findViewById(R.id.tvforgotUserName).performClick();
        ActSelectContactMethod method = Harness.follow(ActSelectContactMethod.class);
        assertEquals(method.getString(R.string.forgot_username_hint), ((TextView) method.findViewById(R.id.tvMsg)).getText().toString());
        method.findViewById(R.id.lytContactByEmail).performClick();
        return Harness.follow(ActSubmitContactDetails.class);
    }
}
