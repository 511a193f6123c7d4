/*
 * Drives the scheduled-payment screens through Robolectric against the test backend that Harness
 * starts. Each test opens the favourites list from the home tabs and switches it to schedules. It
 * then builds a transfer on ActNewSchedulePayment and follows every submit through the success
 * page back to a fresh favourites screen. The helpers keep no state of their own and always work
 * on the activity they are given. They must be used in order: a schedule screen comes from
 * newTransferToSophea on a favourites screen already showing schedules, and done only works after
 * a submit has started the success page.
 */
package kh.ipay.mobile.ui.favourite.schedule_payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.favourite.ActMyFavourites;

/**
 * Scheduled payments (C16), from "My favourites" on the home screen: the list with an ended
 * schedule in red that can't be edited, then a monthly transfer scheduled, changed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActNewSchedulePaymentTest {

    /**
     * One schedule is created, edited and deleted on one backend. Every submit ends on a new
     * favourites activity, so the favourites variable is replaced after each round trip and old
     * rows must not be reused.
     */
    @Test
    public void scheduleChangeAndDeleteATransfer() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = Harness.openHomeWithAccounts(backend);
        ActivityController<ActMyFavourites> list = openFavourites(home);
        ActMyFavourites favourites = list.get();
        // This switches the favourites screen to its schedule list. The list loads asynchronously,
        // which is why row waits for the account text before touching anything.
        favourites.findViewById(R.id.btnSchedule).performClick();

        // The seeded electricity bill ended last month: its end date is red and it can't be edited.
        View ended = row(favourites, "EDC004242");
        // Both sides are packed colour ints: the resource colour resolved by the activity against
        // the colour actually applied to the end-date text.
        assertEquals(favourites.getColor(R.color.error_red), ((TextView) ended.findViewById(R.id.tvEndDate)).getCurrentTextColor());
        ended.findViewById(R.id.item).performClick();
        // The details sheet still opens for an ended schedule; only its edit layout is hidden.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.lytBottomSheet).getVisibility());
        assertEquals(View.GONE, favourites.findViewById(R.id.lyt_edit).getVisibility());
        // The sheet is closed so that the add button used next is reachable.
        favourites.findViewById(R.id.bottomSheetClose).performClick();

        // A monthly USD 25 transfer to Sophea's ACLEDA account for two months.
        ActNewSchedulePayment schedule = newTransferToSophea(favourites);
        // Choosing the currency makes the screen ask for the limits. The prefix check below waits
        // for that answer before the amount is typed.
        schedule.findViewById(R.id.btnCurUsd).performClick();
        TextView limit = schedule.findViewById(R.id.tvTransLimit);
        Harness.await(() -> limit.getText().toString().startsWith("Max Transaction Limit USD"));
        ((EditText) schedule.findViewById(R.id.etAmount)).setText("25");
        // Start two days out and end 62 days out leaves room for two monthly runs. For example,
        // from 30 January in a non-leap year the end is 2 April.
        pickDate(schedule, R.id.tvStartDate, 2);
        pickDate(schedule, R.id.tvEndDate, 62);
        schedule.findViewById(R.id.rBtnMonthly).performClick();
        schedule.findViewById(R.id.btnSchedulePayment).performClick();
        // The returned activity is the list that the success page leads back to, not the one the
        // test started with.
        favourites = done(schedule);

        // It is listed; change it to weekly.
        View row = row(favourites, "000123456789");
        assertEquals("MONTHLY", ((TextView) row.findViewById(R.id.tvFrequency)).getText().toString());
        row.findViewById(R.id.item).performClick();
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.lyt_edit).getVisibility());
        favourites.findViewById(R.id.tvEdit).performClick();
        // Edit opens the same schedule screen class, which Harness.follow picks up as the next
        // started activity.
        ActNewSchedulePayment edit = Harness.follow(ActNewSchedulePayment.class);
        TextView editLimit = edit.findViewById(R.id.tvTransLimit);
        // The edit screen loads its limits again, so the test waits here too before changing the
        // frequency.
        Harness.await(() -> editLimit.getText().toString().startsWith("Max Transaction Limit USD"));
        edit.findViewById(R.id.rBtnWeekly).performClick();
        edit.findViewById(R.id.btnSchedulePayment).performClick();
        favourites = done(edit);
        row = row(favourites, "000123456789");
        assertEquals("WEEKLY", ((TextView) row.findViewById(R.id.tvFrequency)).getText().toString());

        // Delete it: only the ended bill is left.
        row.findViewById(R.id.item).performClick();
        favourites.findViewById(R.id.lytDelete).performClick();
        // Deleting asks for confirmation in a dialog, and its OK button is the newest dialog's
        // btnOk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        ActErrorPage deleted = Harness.follow(ActErrorPage.class);
        assertNotNull(Harness.findText(deleted.getWindow().getDecorView(), "Your scheduled payment is deleted"));
        // This is an effectively final copy for the lambda below, because favourites is reassigned
        // earlier in the method.
        ActMyFavourites after = favourites;
        // The list is emptied before the reload fills it, so both are awaited together.
        Harness.await(() -> Harness.findText(after.getWindow().getDecorView(), "000123456789") == null
                && Harness.findText(after.getWindow().getDecorView(), "EDC004242") != null);
    }

    /**
     * Unlike the first test, the amount is typed and the schedule submitted straight after the
     * currency click, with no wait for the limit text. The schedule must still reach the list.
     */
    @Test
    public void aTransferScheduledBeforeItsLimitsArriveIsSent() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = Harness.openHomeWithAccounts(backend);
        ActMyFavourites favourites = openFavourites(home).get();
        favourites.findViewById(R.id.btnSchedule).performClick();
        // The result is dropped; the call only makes sure the schedule list has loaded before the
        // add button is pressed.
        row(favourites, "EDC004242");
        ActNewSchedulePayment schedule = newTransferToSophea(favourites);
        pickDate(schedule, R.id.tvStartDate, 2);
        pickDate(schedule, R.id.tvEndDate, 62);
        schedule.findViewById(R.id.rBtnMonthly).performClick();

        // The currency is chosen and the schedule sent at once, before the limits come back.
        schedule.findViewById(R.id.btnCurUsd).performClick();
        ((EditText) schedule.findViewById(R.id.etAmount)).setText("25");
        schedule.findViewById(R.id.btnSchedulePayment).performClick();
        row(done(schedule), "000123456789");
    }

    /** Picks the day that many days from now in the date field's picker. */
    private static void pickDate(Activity screen, int field, int days) {
        // The click opens the picker, which is then taken as the newest dialog.
        screen.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls the month and year over, so 62 days from late December lands in the
        // next year.
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar's months are zero-based, the same as DatePickerDialog.updateDate expects, so
        // the value is passed on unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date-set callback so that the field shows the date before the next step.
        Harness.idle(20);
    }

    /** Confirms the success page the schedule screen shows, which takes the user back to the schedule list. */
    private static ActMyFavourites done(ActNewSchedulePayment screen) {
        ActErrorPage success = Harness.follow(ActErrorPage.class);
        // This hands the success page's intent back as RESULT_OK, as if it had finished. The
        // schedule screen answers by starting the favourites list with a "schedule" extra, which
        // the assert checks.
        shadowOf(screen).receiveResult(success.getIntent(), Activity.RESULT_OK, null);
        ActMyFavourites favourites = Harness.follow(ActMyFavourites.class);
        assertTrue(favourites.getIntent().hasExtra("schedule"));
        return favourites;
    }

    /**
     * Waits until the account number is shown, then climbs from that text to the nearest ancestor
     * with id item. It returns that ancestor's parent, so the caller can find both item and the
     * row's other fields such as tvFrequency.
     */
    private static View row(Activity screen, String account) {
        Harness.await(() -> Harness.findText(screen.getWindow().getDecorView(), account) != null);
        View view = Harness.findText(screen.getWindow().getDecorView(), account);
        while (view.getId() != R.id.item) {
            view = (View) view.getParent();
        }
        return (View) view.getParent();
    }

    private static ActivityController<ActMyFavourites> openFavourites(ActHomeTabs home) {
        // Page index 4 of the home pager holds the favourites entry; the idle lets that page lay
        // out before its text is searched.
        home.viewPager.setCurrentItem(4);
        Harness.idle(50);
        Harness.findText(home.getWindow().getDecorView(), home.getString(R.string.my_favourites)).performClick();
        // A one-slot array lets the lambda store the intent that the click started.
        Intent[] found = new Intent[1];
        Harness.await(() -> (found[0] = Harness.nextStarted()) != null);
        // The favourites screen is built by hand from the captured intent, and setup drives it
        // through create, start and resume.
        return Robolectric.buildActivity(ActMyFavourites.class, found[0]).setup();
    }

    /** Adds a scheduled transfer and fills in Sophea's ACLEDA account as the payee. */
    private static ActNewSchedulePayment newTransferToSophea(ActMyFavourites favourites) {
        favourites.findViewById(R.id.btnAddSchedule).performClick();
        // After the add button, the send-money choice opens the schedule form.
        favourites.findViewById(R.id.btnSendMoney).performClick();
        ActNewSchedulePayment schedule = Harness.follow(ActNewSchedulePayment.class);
        Spinner banks = schedule.findViewById(R.id.spnBenefBank);
        // Entry 1 is chosen, so the test waits until the bank spinner holds more than one entry.
        Harness.await(() -> banks.getCount() > 1);
        banks.setSelection(1);
        Harness.idle(50);
        EditText account = schedule.findViewById(R.id.etBenefAcNo);
        account.requestFocus();
        account.setText("000123456789");
        // Focus is moved off the account field after typing. The test then waits for the screen to
        // fill in the payee name.
        schedule.findViewById(R.id.etAmount).requestFocus();
        Harness.await(() -> "Sophea Chan".equals(((EditText) schedule.findViewById(R.id.etBenefName)).getText().toString()));
        return schedule;
    }
}
